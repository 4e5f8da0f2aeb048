/*
 * Result of the login request, tagged with the Login request tag. Its nested ResultSet holds the
 * token, serial number, new-user flag, key, result type, withdrawal expiry and agreed terms. Each
 * constructor chains to the three-argument form, defaulting to code 0 and empty message and txId.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;

import java.util.List;

public class NXToyLoginResult extends NXToyResult {

    /**
     * These are the values meant for ResultSet.loginResultType; nothing in this class checks that
     * the field holds one of them.
     */
    public static final int LOGIN_RESULT_TYPE_LOGIN = 0;
    public static final int LOGIN_RESULT_TYPE_LINK  = 1;
    public static final int LOGIN_RESULT_TYPE_CHANGE= 2;

    public class ResultSet extends NXClassInfo {
        public String npToken;
        public long npSN;
        public int isNewUser;
        public String umKey;
        public int loginResultType;
        public int withdrawExpiresIn;
        public List<NXToyTerm> termsAgree;
    }

    public NXToyLoginResult(int resultCode, String message, String txId)
    {
        super(resultCode, message, txId, NXToyRequestTag.Login.getValue());
    }

    public NXToyLoginResult()
    {
        this(0,"", "");
    }

    public NXToyLoginResult(int resultCode, String message)
    {
        this(resultCode, message, "");
    }

    /**
     * Created eagerly, so result is never null after construction; its fields keep Java defaults
     * (0, null) until assigned.
     */
    public ResultSet result = new ResultSet();
}
