package kr.co.callalin.npaccount.push.request;

import com.callalin.core.requestpostman.request.NXToyPushRequest;

import kr.co.callalin.npaccount.auth.result.NXToyGetPushPolicyResult;

/**
 * Push v2: reads the user's ad and night push settings.
 */
public class NXToyGetPushPolicyRequest extends NXToyPushRequest {
	public NXToyGetPushPolicyRequest() {
		super();
		addPathToURI("/v2/policies/get");
		setResultClass(NXToyGetPushPolicyResult.class);
	}
}
