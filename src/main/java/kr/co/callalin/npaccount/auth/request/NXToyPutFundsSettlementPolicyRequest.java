package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;

/**
 * Version 2: records the user's consent to funds settlement, from this device.
 */
public class NXToyPutFundsSettlementPolicyRequest extends NXToyBoltRequest {
	public NXToyPutFundsSettlementPolicyRequest(String deviceModel) {
		super();
		addPathToURI("/sdk/putFundsSettlementPolicy.nx");
		putMessageBody("deviceModel", deviceModel);
		setResultClass(NXToyFundsSettlementPolicyResult.class);
	}
}
