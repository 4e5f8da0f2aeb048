/*
 * Builds a request that adds no body fields of its own; the answer is parsed as an email policy
 * result.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyEmailPolicyResult;

/**
 * Whether the user's email receives advertising.
 */
public class NXToyGetEmailPolicyRequest extends NXToyBoltRequest {
	public NXToyGetEmailPolicyRequest() {
		super();
		addPathToURI("/sdk/getEmailPolicy.nx");
		setResultClass(NXToyEmailPolicyResult.class);
	}
}
