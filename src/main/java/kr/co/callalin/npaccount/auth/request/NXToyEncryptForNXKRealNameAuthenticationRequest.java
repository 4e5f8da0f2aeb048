package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyNXKEncryptResult;

/**
 * Asks for the encrypted value that opens the real-name authentication page.
 */
public class NXToyEncryptForNXKRealNameAuthenticationRequest extends NXToyBoltRequest {

    public NXToyEncryptForNXKRealNameAuthenticationRequest() {
        super();
        addPathToURI("/sdk/encryptForNXKRealNameAuth.nx");
        setResultClass(NXToyNXKEncryptResult.class);
    }
}
