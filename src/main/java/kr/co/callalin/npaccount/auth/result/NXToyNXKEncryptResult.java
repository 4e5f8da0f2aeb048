package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The value the real-name authentication page is opened with.
 */
public class NXToyNXKEncryptResult extends NXToyResult {

    public class ResultSet extends NXClassInfo {
        public String encrypt;
    }

    public ResultSet result = new ResultSet();
}
