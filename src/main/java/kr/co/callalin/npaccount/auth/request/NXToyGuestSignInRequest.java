package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

/**
 * Guest sign-in: the server finds or makes the guest account of this device (its two uuids).
 */
public class NXToyGuestSignInRequest extends NXToyBoltRequest {
	public NXToyGuestSignInRequest(String uuid, String uuid2) {
		super();
		addPathToURI("/sdk/signInGuest.nx");
		putMessageBody("uuid", uuid);
		putMessageBody("uuid2", uuid2);
		setResultClass(NXToyLoginResult.class);
	}
}
