package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyUserInfoResult;

/**
 * The logged-in user's account as the server knows it.
 */
public class NXToyGetUserInfoRequest extends NXToyBoltRequest {
	public NXToyGetUserInfoRequest() {
		super();
		addPathToURI("/sdk/getUserInfo.nx");
		setResultClass(NXToyUserInfoResult.class);
	}
}
