/*
 * Builds the version-2 query for one phone number's advertising status; the server's answer is
 * parsed as an NXToyPhoneNumberPolicyResult.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;

/**
 * Version 2: whether the phone number receives advertising text messages.
 */
public class NXToyGetPhoneNumberPolicyRequest extends NXToyBoltRequest {
	public NXToyGetPhoneNumberPolicyRequest(String phoneNumber) {
		super();
		addPathToURI("/sdk/getPhoneNumberPolicy.nx");
		// The number goes under the "phoneNumber" key, the same key the put request uses.
		putMessageBody("phoneNumber", phoneNumber);
		setResultClass(NXToyPhoneNumberPolicyResult.class);
	}
}
