package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer of validatePolicy: CODE_POLICY_NONE_TARGET_USER once the policy is met, else the policy's own code.
 */
public class NXToyValidatePolicyResult extends NXToyResult {

	public ResultSet result = new ResultSet();

	public class ResultSet extends NXClassInfo {
		public int code;
	}
}
