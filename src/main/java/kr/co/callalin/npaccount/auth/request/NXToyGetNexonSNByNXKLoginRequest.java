package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;

/**
 * Checks an ID and password and answers the account's member number (nexonSN).
 */
public class NXToyGetNexonSNByNXKLoginRequest extends NXToyBoltRequest {

    public NXToyGetNexonSNByNXKLoginRequest(String id, String pw, String uuid) {
        super();
        addPathToURI("/sdk/getNexonSNByNXKLogin.nx");
        putMessageBody("id", id);
        putMessageBody("pw", pw);
        putMessageBody("uuid", uuid);
        setResultClass(NXToyNexonSNResult.class);
    }
}
