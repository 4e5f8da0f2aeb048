/*
 * Phone number policy over the version-2 get, put and delete requests, each a straight post whose
 * server result reaches the listener as is; post is also used by NXPFundsSettlementPolicyImplV2.
 */
package kr.co.callalin.npaccount.policy.impl;

import android.app.Activity;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.auth.request.NXToyDeletePhoneNumberPolicyRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetPhoneNumberPolicyRequest;
import kr.co.callalin.npaccount.auth.request.NXToyPutPhoneNumberPolicyRequest;
import kr.co.callalin.npaccount.policy.interfaces.NXPPhoneNumberPolicy;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Policy API 2: the phone number policy has requests of its own.
 */
public class NXPPhoneNumberPolicyImplV2 implements NXPPhoneNumberPolicy {

	@Override
	public void getPolicy(Activity activity, String phoneNumber, NPListener listener) {
		// The activity is not used; only the number goes into the request.
		post(new NXToyGetPhoneNumberPolicyRequest(phoneNumber), listener);
	}

	@Override
	public void putPolicy(String phoneNumber, NPListener listener) {
		post(new NXToyPutPhoneNumberPolicyRequest(phoneNumber), listener);
	}

	@Override
	public void deletePolicy(String phoneNumber, NPListener listener) {
		post(new NXToyDeletePhoneNumberPolicyRequest(phoneNumber), listener);
	}

	/**
	 * Package-private so the other version-2 policy class can share it; with a null listener the
	 * result is dropped once the request completes.
	 */
	static void post(NXToyRequest request, final NPListener listener) {
		NXToyRequestPostman.getInstance().postRequest(request, result -> {
			if (listener != null) {
				listener.onResult(result);
			}
		});
	}
}
