/*
 * Funds settlement through the version-2 requests, posted by the shared helper in
 * NXPPhoneNumberPolicyImplV2 so the server's own result reaches the listener unchanged.
 */
package kr.co.callalin.npaccount.policy.impl;

import android.app.Activity;
import android.content.Context;

import kr.co.callalin.npaccount.auth.request.NXToyGetFundsSettlementPolicyRequest;
import kr.co.callalin.npaccount.auth.request.NXToyPutFundsSettlementPolicyRequest;
import kr.co.callalin.npaccount.policy.interfaces.NXPFundsSettlementPolicy;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Policy API 2: the funds settlement policy has requests of its own.
 */
public class NXPFundsSettlementPolicyImplV2 implements NXPFundsSettlementPolicy {

	@Override
	public void getPolicy(Activity activity, NPListener listener) {
		// The activity is not used; the get request takes no arguments.
		NXPPhoneNumberPolicyImplV2.post(new NXToyGetFundsSettlementPolicyRequest(), listener);
	}

	@Override
	public void putPolicy(Context context, String deviceModel, NPListener listener) {
		// The context is not used; only the device model goes into the request.
		NXPPhoneNumberPolicyImplV2.post(new NXToyPutFundsSettlementPolicyRequest(deviceModel), listener);
	}
}
