package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;

/**
 * Answer of the version-1 policy list: the policies of one type ("terms" or "purchase").
 */
public class NXToyPolicyResult extends NXToyResult {

	public ResultSet result = new ResultSet();

	public class ResultSet extends NXClassInfo {
		public List<NXToyPolicy> policy;
	}
}
