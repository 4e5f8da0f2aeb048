package kr.co.callalin.npaccount.push.request;

import com.callalin.core.requestpostman.request.NXToyPushRequest;

import kr.co.callalin.npaccount.push.NXPPushPolicies;

/**
 * Push v2: stores the user's ad and night push settings.
 */
public class NXToySetPushPolicyRequest extends NXToyPushRequest {
	public NXToySetPushPolicyRequest(NXPPushPolicies policies) {
		super();
		addPathToURI("/v2/policies/set");
		putMessageBody("policies", policies);
	}
}
