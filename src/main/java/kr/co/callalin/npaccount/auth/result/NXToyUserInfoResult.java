/*
 * Server answer with the logged-in account's npSN, login type, account ID and umKey, read from
 * result.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

public class NXToyUserInfoResult extends NXToyResult {

	public class ResultSet extends NXClassInfo {
		public long npSN;
		public int loginType;
		public String accountId;
		public String umKey;
	}

	public ResultSet result = new ResultSet();
}
