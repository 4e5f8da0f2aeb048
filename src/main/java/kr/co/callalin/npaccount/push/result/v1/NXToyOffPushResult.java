package kr.co.callalin.npaccount.push.result.v1;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer of push v1's "off" request.
 */
public class NXToyOffPushResult extends NXToyResult {

	public class ResultSet extends NXClassInfo {
		/** When the withdrawal was stored, yyyyMMddHHmmss (UTC). */
		public String createdAt;
	}

	public NXToyOffPushResult() {
		super(0, "", "", NXToyRequestTag.OffPush.getValue());
	}

	public ResultSet result = new ResultSet();
}
