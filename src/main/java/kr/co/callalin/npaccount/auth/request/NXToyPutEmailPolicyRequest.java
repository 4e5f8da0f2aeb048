/*
 * Builds the request that subscribes one email ID to advertising; the reply is read as an
 * NXToyEmailPolicyResult carrying the policy and isSubscription.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyEmailPolicyResult;

/**
 * Subscribes the user's email to advertising.
 */
public class NXToyPutEmailPolicyRequest extends NXToyBoltRequest {
	public NXToyPutEmailPolicyRequest(String emailID) {
		super();
		addPathToURI("/sdk/putEmailPolicy.nx");
		putMessageBody("emailID", emailID);
		setResultClass(NXToyEmailPolicyResult.class);
	}
}
