package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

/**
 * The service's settings: API versions of terms, policies and push, its title and the login
 * types it offers by default.
 */
public class NXToyServiceInfoResult extends NXToyResult {

	public class ResultSet extends NXClassInfo {
		public int termsApiVer;
		public int policyApiVer;
		public int pushApiVer;
		public String serviceTitle;
		public List<Integer> defaultLoginTypeList;
	}

	public ResultSet result = new ResultSet();
}
