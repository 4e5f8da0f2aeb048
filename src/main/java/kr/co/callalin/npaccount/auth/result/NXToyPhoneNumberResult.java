/*
 * Carries the device's phone number, or an error, inside a result set that exists from
 * construction.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * The device's phone number, read after the READ_PHONE_STATE permission was granted.
 */
public class NXToyPhoneNumberResult extends NXToyResult {

	public ResultSet result = new ResultSet();

	public class ResultSet extends NXClassInfo {
		public String phoneNumber;
	}

	public NXToyPhoneNumberResult() {
	}

	/**
	 * An error answer keeps the empty result set, so phoneNumber reads as null.
	 */
	public NXToyPhoneNumberResult(int errorCode, String errorText, String errorDetail) {
		super(errorCode, errorText, errorDetail);
	}
}
