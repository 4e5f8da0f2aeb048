/*
 * Builds the request that posts an email ID to the advertising-unsubscribe endpoint; the answer is
 * parsed as an email policy result.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyEmailPolicyResult;

/**
 * Unsubscribes the user's email from advertising.
 */
public class NXToyDeleteEmailPolicyRequest extends NXToyBoltRequest {
	public NXToyDeleteEmailPolicyRequest(String emailID) {
		super();
		addPathToURI("/sdk/deleteEmailPolicy.nx");
		putMessageBody("emailID", emailID);
		setResultClass(NXToyEmailPolicyResult.class);
	}
}
