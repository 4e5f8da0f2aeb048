package kr.co.callalin.npaccount.policy.interfaces;

import android.app.Activity;

import kr.co.callalin.toy.listener.NPListener;

/**
 * Advertising text messages to the device's phone number; each call answers with an
 * NXToyPhoneNumberPolicyResult.
 */
public interface NXPPhoneNumberPolicy {
	void getPolicy(Activity activity, String phoneNumber, NPListener listener);

	void putPolicy(String phoneNumber, NPListener listener);

	void deletePolicy(String phoneNumber, NPListener listener);
}
