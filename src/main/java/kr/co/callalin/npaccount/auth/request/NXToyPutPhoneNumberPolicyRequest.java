/*
 * Builds the version-2 subscribe request for a phone number, answered as an
 * NXToyPhoneNumberPolicyResult, the same result type the get request uses.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;

/**
 * Version 2: subscribes the phone number to advertising text messages.
 */
public class NXToyPutPhoneNumberPolicyRequest extends NXToyBoltRequest {
	public NXToyPutPhoneNumberPolicyRequest(String phoneNumber) {
		super();
		addPathToURI("/sdk/putPhoneNumberPolicy.nx");
		// Sent under the same "phoneNumber" key as the get request, so both address the same
		// number.
		putMessageBody("phoneNumber", phoneNumber);
		setResultClass(NXToyPhoneNumberPolicyResult.class);
	}
}
