/*
 * Builds the request that posts a phone number to the endpoint that unsubscribes it from
 * advertising text messages; the answer is parsed as a phone number policy result.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;

/**
 * Version 2: unsubscribes the phone number from advertising text messages.
 */
public class NXToyDeletePhoneNumberPolicyRequest extends NXToyBoltRequest {
	public NXToyDeletePhoneNumberPolicyRequest(String phoneNumber) {
		super();
		addPathToURI("/sdk/deletePhoneNumberPolicy.nx");
		putMessageBody("phoneNumber", phoneNumber);
		setResultClass(NXToyPhoneNumberPolicyResult.class);
	}
}
