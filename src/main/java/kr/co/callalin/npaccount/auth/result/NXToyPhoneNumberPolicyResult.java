package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer of the phone number policy calls; isSubscription is the status (1 = subscribed).
 */
public class NXToyPhoneNumberPolicyResult extends NXToyResult {

	public ResultSet result = new ResultSet();

	public class ResultSet extends NXClassInfo {
		public int isSubscription;
	}

	public NXToyPhoneNumberPolicyResult() {
	}

	public NXToyPhoneNumberPolicyResult(int errorCode, String errorText, String errorDetail) {
		super(errorCode, errorText, errorDetail);
	}
}
