/*
 * Builds the ID and password sign-in request; its answer is parsed as an NXToyLoginResult, like
 * the guest, link and recover requests.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.request.model.NXToyRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

/**
 * Signs in with an ID and password. npsn is "0", or the guest npsn the account takes over.
 */
public class NXToySignInRequest extends NXToyBoltRequest {

    public NXToySignInRequest(String npsn, String id, String pw, String uuid, String uuid2, int loginType, int policyApiVer, NXToyRequestOptionalBody optionalBody) {
        super();
        addPathToURI("/sdk/signIn.nx");
        // npsn goes out as the given string, not converted to a number.
        putMessageBody("npsn", npsn);
        putMessageBody("id", id);
        putMessageBody("pw", pw);
        putMessageBody("uuid", uuid);
        putMessageBody("uuid2", uuid2);
        putMessageBody("loginType", loginType);
        putMessageBody("policyApiVer", policyApiVer);
        // With a null optionalBody the key is left out of the body rather than sent with an empty
        // value.
        if (optionalBody != null)
            putMessageBody("optionalBody", optionalBody);
        setResultClass(NXToyLoginResult.class);
    }
}
