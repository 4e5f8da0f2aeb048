/*
 * Builds the request that sends an ID, password, login type and both device uuids to the npsn
 * lookup endpoint. The answer is parsed into NXToyNpsnResult, and nothing here changes the
 * session.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyNpsnResult;

/**
 * Looks up the npsn of an ID and password without signing in.
 */
public class NXToyGetNPSNRequest extends NXToyBoltRequest {

    public NXToyGetNPSNRequest(String id, String pw, int loginType, String uuid, String uuid2) {
        super();
        addPathToURI("/sdk/getNpsn.nx");
        putMessageBody("id", id);
        putMessageBody("pw", pw);
        putMessageBody("loginType", loginType);
        putMessageBody("uuid", uuid);
        putMessageBody("uuid2", uuid2);
        setResultClass(NXToyNpsnResult.class);
    }
}
