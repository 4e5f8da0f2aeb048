/*
 * Result tagged with the GetNexonSN request tag, carrying a serial number, its string form, a
 * uuid, an id and a pw in the nested ResultSet. Constructors chain to the three-argument form with
 * default code 0.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

public class NXToyNexonSNResult extends NXToyResult {

    public class ResultSet extends NXClassInfo {
        /**
         * The serial number is held twice, as a long and as a string, and nothing here keeps them
         * in step.
         */
        public long nexonSN;
        public String nexonSNString;
        public String memSNUuid;
        public String id;
        public String pw;
    }

    public NXToyNexonSNResult(int resultCode, String message, String txId)
    {
        super(resultCode, message, txId, NXToyRequestTag.GetNexonSN.getValue());
    }

    public NXToyNexonSNResult()
    {
        this(0,"", "");
    }

    public NXToyNexonSNResult(int resultCode, String message)
    {
        this(resultCode, message, "");
    }

    public ResultSet result = new ResultSet();


}
