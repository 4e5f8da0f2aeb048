/*
 * Adapts the version-1 policy API to the funds settlement interface. Both calls first fetch the
 * "purchase" policy list and pick the settlement policy by its code range; getPolicy reports its
 * stored agreement, while putPolicy sends a validatePolicy put under that policy's own code. Every
 * outcome, error or not, reaches the listener as an NXToyFundsSettlementPolicyResult carrying the
 * underlying request's error fields and tag.
 */
package kr.co.callalin.npaccount.policy.impl;

import android.app.Activity;
import android.content.Context;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyValidatePolicyResult;
import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;
import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.policy.interfaces.NXPFundsSettlementPolicy;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Policy API 1: the funds settlement policy is one of the "purchase" policies of getPolicyListV1
 * (a Japanese settlement code), and consent is put through validatePolicy.
 */
public class NXPFundsSettlementPolicyImplV1 implements NXPFundsSettlementPolicy {

	@Override
	public void getPolicy(Activity activity, final NPListener listener) {
		NXPPolicyManager.getInstance().getPolicyListV1(activity, NXPPolicyManager.TYPE_POLICY_PURCHASE, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				NXToyFundsSettlementPolicyResult answer = answer(result);
				// On an error, or when no policy in the list falls in the settlement code range,
				// policy stays null.
				NXToyPolicy settlement = settlementPolicy(result);
				if (settlement != null) {
					// isTermsAgree 1 maps to agreed; 0 (not answered) and 2 (disagreed) both map
					// to disagreed.
					answer.result.policy = toPolicy(settlement.isTermsAgree == 1);
					answer.result.policy.setTermsList(settlement.terms);
				}
				if (listener != null) {
					listener.onResult(answer);
				}
			}
		});
	}

	/**
	 * Agrees to the settlement policy the server offers the user, under that policy's code.
	 */
	@Override
	public void putPolicy(Context context, final String deviceModel, final NPListener listener) {
		NXPPolicyManager.getInstance().getPolicyListV1(context, NXPPolicyManager.TYPE_POLICY_PURCHASE, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				NXToyPolicy settlement = settlementPolicy(result);
				// Nothing to agree to: the list's error, or a success with policy null, is passed
				// on without a validatePolicy call.
				if (settlement == null) {
					if (listener != null) {
						listener.onResult(answer(result));
					}
					return;
				}
				Map<String, Object> data = new HashMap<String, Object>();
				// data carries method put, isTermsAgree 1 and the device model, all sent with the
				// settlement policy's code.
				data.put(NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_METHOD, NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_METHOD_PUT);
				data.put(NXPPolicyManager.CODE_VALIDATE_POLICY_DATA_IS_TERMS_AGREE, 1);
				data.put("deviceModel", deviceModel);
				NXPPolicyManager.getInstance().validatePolicy(settlement.code, data, new NPListener() {
					@Override
					public void onResult(NXToyResult result) {
						NXToyFundsSettlementPolicyResult answer = answer(result);
						// The cast is done only on success; a failed validatePolicy keeps policy
						// null and passes only its error fields.
						if (result.errorCode == 0) {
							// CODE_POLICY_NONE_TARGET_USER means the policy is now met, so status
							// becomes agreed; any other code leaves it disagreed.
							answer.result.policy = toPolicy(((NXToyValidatePolicyResult) result).result.code == NXPPolicyManager.CODE_POLICY_NONE_TARGET_USER);
						}
						if (listener != null) {
							listener.onResult(answer);
						}
					}
				});
			}
		});
	}

	/** The Japanese settlement policy among the "purchase" policies, or null. */
	private static NXToyPolicy settlementPolicy(NXToyResult result) {
		// The cast to NXToyPolicyResult happens only when errorCode is 0; an error answer yields
		// no list.
		List<NXToyPolicy> policies = result.errorCode == 0 ? ((NXToyPolicyResult) result).result.policy : null;
		if (policies != null) {
			for (NXToyPolicy policy : policies) {
				// Both bounds are inclusive, and the first policy in list order whose code lies in
				// the range is returned.
				if (policy.code >= NXPPolicyManager.CODE_POLICY_JAPAN_SETTLEMENT_FOUND_YEARS && policy.code <= NXPPolicyManager.CODE_POLICY_JAPAN_SETTLEMENT_FOUND_OVER_AGE) {
					return policy;
				}
			}
		}
		return null;
	}

	private static NXToyFundsSettlementPolicyResult answer(NXToyResult result) {
		NXToyFundsSettlementPolicyResult answer = new NXToyFundsSettlementPolicyResult(result.errorCode, result.errorText, result.errorDetail);
		// Keeping the underlying tag lets the listener tell which server call the answer came
		// from.
		answer.requestTag = result.requestTag;
		return answer;
	}

	private static NXPPolicy toPolicy(boolean agreed) {
		NXPPolicy policy = new NXPPolicy();
		// Only type and status are set here; getPolicy attaches the terms afterwards, and
		// agreeToast stays null.
		policy.setType(NXPPolicyManager.CODE_POLICY_TYPE_FUNDS_SETTLEMTNT);
		policy.setStatus(agreed ? NXPPolicyManager.POLICY_AGREE : NXPPolicyManager.POLICY_DISAGREE);
		return policy;
	}
}
