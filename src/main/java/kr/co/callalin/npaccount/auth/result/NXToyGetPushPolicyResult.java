/*
 * Holds push v2 policy answers; both constructors tag every instance as a GetPushPolicy result.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.push.NXPPushPolicies;

/**
 * Answer of push v2's policy request: the user's ad and night push settings.
 */
public class NXToyGetPushPolicyResult extends NXToyResult {

	public class ResultSet extends NXClassInfo {
		public NXPPushPolicies policies;
	}

	/**
	 * Success defaults: error code 0 with empty text and detail.
	 */
	public NXToyGetPushPolicyResult() {
		this(0, "", "");
	}

	public NXToyGetPushPolicyResult(int errorCode, String errorText, String errorDetail) {
		// The tag is fixed here, so error answers built locally carry the same tag as server
		// answers.
		super(errorCode, errorText, errorDetail, NXToyRequestTag.GetPushPolicy.getValue());
	}

	/**
	 * Initialised on construction, so result is non-null even on an error answer.
	 */
	public ResultSet result = new ResultSet();
}
