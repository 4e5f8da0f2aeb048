package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;

/**
 * Answer of the funds settlement policy calls: the policy, or null when the user is no target.
 */
public class NXToyFundsSettlementPolicyResult extends NXToyResult {

	public ResultSet result = new ResultSet();

	public class ResultSet extends NXClassInfo {
		public NXPPolicy policy;
	}

	public NXToyFundsSettlementPolicyResult() {
	}

	public NXToyFundsSettlementPolicyResult(int errorCode, String errorText, String errorDetail) {
		super(errorCode, errorText, errorDetail);
	}
}
