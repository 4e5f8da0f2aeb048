/*
 * Chooses between push API versions from the stored service settings on every call. The settings
 * screen is picked from the push and policy versions together; setPolicy sends an on/off request
 * in version 1 and the full policies in version 2; getPolicy serves only version 2 and answers
 * older services with an error without any request. All results go to the caller's NPListener,
 * which may be null.
 */
package kr.co.callalin.npaccount.push;

import android.app.Activity;
import android.content.Context;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.auth.result.NXToyGetPushPolicyResult;
import kr.co.callalin.npaccount.push.request.NXToyGetPushPolicyRequest;
import kr.co.callalin.npaccount.push.request.NXToyPushOnOffRequest;
import kr.co.callalin.npaccount.push.request.NXToySetPushPolicyRequest;
import kr.co.callalin.toy.android.ui.baseplate.NPAdInformationDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;
import kr.co.callalin.toy.android.ui.baseplate.NXPAdInformationDialog;
import kr.co.callalin.toy.android.ui.baseplate.NXPPushSettingDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The push backend and its settings screens. Version 1 knows only ad push on/off; version 2
 * keeps ad and night push policies.
 */
public class NXPPush {

	/** The service's push API version, from the service settings. */
	public static int getPushServiceVersion() {
		// Not cached here; each caller reads the stored value again, so a change in the settings
		// applies to the next call.
		return NXToyCommonPreferenceController.getInstance().getPushApiVer();
	}

	/**
	 * Opens the settings screen for the service's push and policy versions.
	 */
	public static void showPushSettingDialog(Activity activity, NXPPushMenuOption option, NPListener listener) {
		// A null option falls back to a default NXPPushMenuOption, so every dialog gets one.
		if (option == null)
			option = new NXPPushMenuOption();
		boolean pushV2 = getPushServiceVersion() >= 2;
		boolean policyV2 = NXToyCommonPreferenceController.getInstance().getPolicyApiVer() >= 2;
		// Four screens: neither v2 gives the plain push dialog with title and label names; push v2
		// alone gives the NXP push dialog; policy v2, with or without push v2, gives an ad
		// information dialog.
		if (!pushV2 && !policyV2) {
			NPPushSettingDialog dialog = NPPushSettingDialog.newInstance(activity, option.getTitle(), option.getPushLabelName(), option.getSmsLabelName());
			dialog.setResultListener(listener);
			dialog.showDialog(activity, NPPushSettingDialog.TAG);
		} else if (pushV2 && !policyV2) {
			NXPPushSettingDialog dialog = NXPPushSettingDialog.newInstance(activity, option);
			dialog.setResultListener(listener);
			dialog.showDialog(activity, NXPPushSettingDialog.TAG);
		} else if (!pushV2) {
			NPAdInformationDialog dialog = NPAdInformationDialog.newInstance(activity, option);
			dialog.setResultListener(listener);
			dialog.showDialog(activity, NPAdInformationDialog.TAG);
		} else {
			NXPAdInformationDialog dialog = NXPAdInformationDialog.newInstance(activity, option);
			dialog.setResultListener(listener);
			dialog.showDialog(activity, NXPAdInformationDialog.TAG);
		}
	}

	/**
	 * Version 1 sends ad push on or off (results tagged OnPush/OffPush, the agreement kept for
	 * getPushAgree); version 2 stores both policies (tagged SetPushPolicy).
	 */
	public static void setPolicy(Context context, NXPPushPolicies policies, final NPListener listener) {
		if (getPushServiceVersion() < 2) {
			// Null policies, a missing ad policy or a disabled one all send off; only the ad
			// policy is read here.
			final boolean on = policies != null && policies.getAdPolicy() != null && policies.getAdPolicy().isEnabled();
			NXToyRequestPostman.getInstance().postRequest(new NXToyPushOnOffRequest(on), new NXToyRequestListener() {
				@Override
				public void onComplete(NXToyResult result) {
					// The tag is overwritten to show which way the switch went, OnPush for on and
					// OffPush for off.
					result.requestTag = (on ? NXToyRequestTag.OnPush : NXToyRequestTag.OffPush).getValue();
					// The stored agreement changes only on success, so a failed request leaves the
					// previous value.
					if (result.errorCode == 0)
						NXToyCommonPreferenceController.getInstance().setPushAgree(on ? 1 : 0);
					if (listener != null)
						listener.onResult(result);
				}
			});
		} else {
			// policies is passed as given, null included.
			NXToyRequestPostman.getInstance().postRequest(new NXToySetPushPolicyRequest(policies), new NXToyRequestListener() {
				@Override
				public void onComplete(NXToyResult result) {
					// Replaces whatever tag the postman set with SetPushPolicy.
					result.requestTag = NXToyRequestTag.SetPushPolicy.getValue();
					if (listener != null)
						listener.onResult(result);
				}
			});
		}
	}

	/**
	 * Version 2 only: the user's policies as an NXToyGetPushPolicyResult, NotRegisteredNpsn for a
	 * user who never set them.
	 */
	public static void getPolicy(Context context, final NPListener listener) {
		if (getPushServiceVersion() < 2) {
			// The version check ends the call with a locally built result; its message fills both
			// errorText and errorDetail.
			NXPPushErrorCode error = NXPPushErrorCode.UnSupportedVersionError;
			if (listener != null)
				listener.onResult(new NXToyGetPushPolicyResult(error.getValue(), error.getMessage(), error.getMessage()));
			return;
		}
		// The server result is passed on as is, with no tag change.
		NXToyRequestPostman.getInstance().postRequest(new NXToyGetPushPolicyRequest(), new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				if (listener != null)
					listener.onResult(result);
			}
		});
	}
}
