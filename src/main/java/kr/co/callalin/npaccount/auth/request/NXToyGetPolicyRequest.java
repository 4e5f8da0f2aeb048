package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;

/**
 * Version-1 policies of one type ("terms" or "purchase") for the device's network.
 */
public class NXToyGetPolicyRequest extends NXToyBoltRequest {
	public NXToyGetPolicyRequest(int mcc, int mnc, String policyType) {
		super();
		addPathToURI("/sdk/getPolicy.nx");
		putMessageBody("mcc", mcc);
		putMessageBody("mnc", mnc);
		putMessageBody("policyType", policyType);
		setResultClass(NXToyPolicyResult.class);
	}
}
