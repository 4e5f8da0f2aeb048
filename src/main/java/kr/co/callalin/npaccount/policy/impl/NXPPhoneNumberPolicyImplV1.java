/*
 * Maps the three phone number operations onto one version-1 validatePolicy call under the Korean
 * collection code, differing only in the method value. Each answer is rewritten as an
 * NXToyPhoneNumberPolicyResult whose isSubscription reflects whether the server reports the number
 * as collected.
 */
package kr.co.callalin.npaccount.policy.impl;

import android.app.Activity;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyValidatePolicyResult;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.policy.interfaces.NXPPhoneNumberPolicy;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Policy API 1: the phone number goes through validatePolicy with the Korean phone number
 * collection code. The server answers CODE_POLICY_NONE_TARGET_USER once the number is collected.
 */
public class NXPPhoneNumberPolicyImplV1 implements NXPPhoneNumberPolicy {

	@Override
	public void getPolicy(Activity activity, String phoneNumber, NPListener listener) {
		// The activity is unused here; get only asks the server for the current state.
		validate(phoneNumber, NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_METHOD_GET, listener);
	}

	@Override
	public void putPolicy(String phoneNumber, NPListener listener) {
		validate(phoneNumber, NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_METHOD_PUT, listener);
	}

	@Override
	public void deletePolicy(String phoneNumber, NPListener listener) {
		validate(phoneNumber, NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_METHOD_DELETE, listener);
	}

	private void validate(String phoneNumber, String method, final NPListener listener) {
		Map<String, Object> data = new HashMap<String, Object>();
		// Phone and method are the only data entries; validatePolicy takes the policy code
		// separately.
		data.put(NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_PHONE, phoneNumber);
		data.put(NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_METHOD, method);
		NXPPolicyManager.getInstance().validatePolicy(NXPPolicyManager.CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, data, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				// Error fields and the tag are copied so failures reach the listener with the
				// validatePolicy request's own details.
				NXToyPhoneNumberPolicyResult answer = new NXToyPhoneNumberPolicyResult(result.errorCode, result.errorText, result.errorDetail);
				answer.requestTag = result.requestTag;
				if (result.errorCode == 0) {
					// The cast is done only on success; on failure isSubscription keeps its
					// default 0.
					boolean collected = ((NXToyValidatePolicyResult) result).result.code == NXPPolicyManager.CODE_POLICY_NONE_TARGET_USER;
					// For example, a put that the server answers with CODE_POLICY_NONE_TARGET_USER
					// yields POLICY_AGREE; any other code yields POLICY_DISAGREE.
					answer.result.isSubscription = collected ? NXPPolicyManager.POLICY_AGREE : NXPPolicyManager.POLICY_DISAGREE;
				}
				if (listener != null) {
					listener.onResult(answer);
				}
			}
		});
	}
}
