package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;

/**
 * Version 2: the user's funds settlement policy, absent when the user is no target.
 */
public class NXToyGetFundsSettlementPolicyRequest extends NXToyBoltRequest {
	public NXToyGetFundsSettlementPolicyRequest() {
		super();
		addPathToURI("/sdk/getFundsSettlementPolicy.nx");
		setResultClass(NXToyFundsSettlementPolicyResult.class);
	}
}
