package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;

/**
 * Answer of the version-2 policy list: every policy of the service for the user.
 */
public class NXToyGetPolicyListResult extends NXToyResult {

	public ResultSet result = new ResultSet();

	public class ResultSet extends NXClassInfo {
		public List<NXPPolicy> policyList;
	}
}
