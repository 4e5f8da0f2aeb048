package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyValidatePolicyResult;

/**
 * Version-1 check or change of one policy: data holds the method (get/put/delete) and its values.
 */
public class NXToyValidatePolicyRequest extends NXToyBoltRequest {
	public NXToyValidatePolicyRequest(int policyCode, Map<String, Object> data) {
		super();
		addPathToURI("/sdk/validatePolicy.nx");
		putMessageBody("policyCode", policyCode);
		putMessageBody("data", data);
		setResultClass(NXToyValidatePolicyResult.class);
	}
}
