/*
 * Server answer holding one account's npsn as a long inside result, which is never null.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

public class NXToyNpsnResult extends NXToyResult {

    public class ResultSet extends NXClassInfo {
        public long npsn;
    }

    public ResultSet result = new ResultSet();
}
