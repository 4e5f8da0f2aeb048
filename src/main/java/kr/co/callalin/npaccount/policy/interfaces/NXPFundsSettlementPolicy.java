package kr.co.callalin.npaccount.policy.interfaces;

import android.app.Activity;
import android.content.Context;

import kr.co.callalin.toy.listener.NPListener;

/**
 * Consent to funds settlement before a purchase; each call answers with an
 * NXToyFundsSettlementPolicyResult.
 */
public interface NXPFundsSettlementPolicy {
	void getPolicy(Activity activity, NPListener listener);

	void putPolicy(Context context, String deviceModel, NPListener listener);
}
