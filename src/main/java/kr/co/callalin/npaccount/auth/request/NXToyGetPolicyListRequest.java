package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyGetPolicyListResult;

/**
 * Version-2 list of every policy of the service, with the user's status.
 */
public class NXToyGetPolicyListRequest extends NXToyBoltRequest {
	public NXToyGetPolicyListRequest(int mcc, int mnc) {
		super();
		addPathToURI("/sdk/getPolicyList.nx");
		putMessageBody("mcc", mcc);
		putMessageBody("mnc", mnc);
		setResultClass(NXToyGetPolicyListResult.class);
	}
}
