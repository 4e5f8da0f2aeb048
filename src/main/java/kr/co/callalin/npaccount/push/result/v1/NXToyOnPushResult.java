package kr.co.callalin.npaccount.push.result.v1;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer of push v1's "on" request.
 */
public class NXToyOnPushResult extends NXToyResult {

	public class ResultSet extends NXClassInfo {
		/** When the agreement was stored, yyyyMMddHHmmss (UTC). */
		public String createdAt;
	}

	public NXToyOnPushResult() {
		super(0, "", "", NXToyRequestTag.OnPush.getValue());
	}

	public ResultSet result = new ResultSet();
}
