package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Whether advertising text messages may be sent to this device (Korea only).
 */
public class NXToyGetSmsEnabledResult extends NXToyResult {

	public ResultSet result = new ResultSet();

	public class ResultSet extends NXClassInfo {
		public boolean isEnable;
	}

	public NXToyGetSmsEnabledResult() {
	}

	public NXToyGetSmsEnabledResult(int errorCode, String errorText, String errorDetail) {
		super(errorCode, errorText, errorDetail);
	}
}
