package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;

/**
 * Answer of the email policy requests; isSubscription is the status (1 = subscribed).
 */
public class NXToyEmailPolicyResult extends NXToyResult {

	public ResultSet result = new ResultSet();

	public class ResultSet extends NXClassInfo {
		public NXPPolicy policy;
		public int isSubscription;
	}
}
