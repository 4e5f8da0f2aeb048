/*
 * Shows a full-screen dialog where the user switches ad push, night push, phone-number collection
 * and email collection on or off. On creation it fills labels from the NXPPushMenuOption argument
 * or localized defaults, then fetches push policies and, only if that succeeds, the policy list,
 * which decides which rows appear and which check icons start on. Each toggle click raises
 * requestingCount, sends a request through NXPPolicyManager, and its callback updates icons and
 * cached statuses, shows a result alert or toast, and lowers the count. Back and close only close
 * the dialog while no request is counted.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.core.locale.NXLocale;
import com.callalin.core.log.NXLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.util.NXTelephonyUtil;
import kr.co.callalin.mdev.android.util.NXUIUtil;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyEmailPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyGetPolicyListResult;
import kr.co.callalin.npaccount.auth.result.NXToyGetPushPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberResult;
import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.npaccount.push.NXPPushPolicy;
import kr.co.callalin.npaccount.terms.NXPTermsManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPAdInformationDialog extends NPDialogBase {
	public static final String TAG = NXPAdInformationDialog.class.getSimpleName();
	/**
	 * Bundle key under which newInstance stores the NXPPushMenuOption that onCreateDialog reads
	 * back for the title and row labels.
	 */
	public static final String KEY_OPTIONS = "nxp_push_option";
	/**
	 * Pattern for the day shown in Korean result messages; makeResultText converts from
	 * yyyyMMddHHmmss to this.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Check icons shared by every toggle: ON when a flag is enabled or a policy status is 1, OFF
	 * otherwise.
	 */
	private static final int RES_IMAGE_CHECK_ON = R.drawable.check_t;
	private static final int RES_IMAGE_CHECK_OFF = R.drawable.check_n;

	/**
	 * One toggle icon per setting; their view ids are also what swallowClickListener and
	 * setImageViewWithAgreementStatus switch on.
	 */
	private ImageView adPushImageView;
	private ImageView nightPushImageView;
	private ImageView smsImageView;
	private ImageView emailImageView;
	/**
	 * Row containers are only ever made visible, through setLayoutVisibleStatus, once the matching
	 * policy has been loaded.
	 */
	private LinearLayout adPushLinearLayout;
	private LinearLayout nightPushLinearLayout;
	private LinearLayout smsLinearLayout;
	private LinearLayout emailLinearLayout;
	/**
	 * Kept as fields because the night push label is greyed, or given the ad push label's colours,
	 * after requests finish.
	 */
	private TextView adPushTextView;
	private TextView nightPushTextView;

	private NXToyLocaleManager localeManager;
	/**
	 * Push settings from getPushPolicy; the ad and night flags are flipped in place and the whole
	 * object is sent by setPushPolicy.
	 */
	private NXPPushPolicies pushPolicies;
	private NXPPolicyManager policyManager;
	private NXPTermsManager termsManager;
	/**
	 * Policies from getPolicyListV2, each set only when the list holds its type; status 1 means
	 * on, and this code writes 2 for off.
	 */
	private NXPPolicy phoneNumberPolicy;
	private NXPPolicy emailPolicy;
	private NXPPolicy adPushPolicy;
	private NXPPolicy nightPushPolicy;
	/**
	 * Receives a result with error code 0 and the ShowPushMenu tag when the dialog closes through
	 * onBackPressed.
	 */
	private NPListener resultListener;
	/**
	 * Number of toggle clicks whose requests have not finished; a click adds one, a success
	 * callback or showToastWithPolicyEnabledError takes one away, and onBackPressed does nothing
	 * while it is above zero.
	 */
	private int requestingCount = 0;

	/**
	 * Theme and menu option go into the arguments bundle that onCreateDialog reads back through
	 * getArguments.
	 */
	public static NXPAdInformationDialog newInstance(Activity activity, NXPPushMenuOption option) {
		NXPAdInformationDialog dialog = new NXPAdInformationDialog();

		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putParcelable(KEY_OPTIONS, option);
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * Builds the view, fills labels, wires clicks, then starts the two-step load: getPushPolicy
	 * first and displayedAdInformationPolicies only on its success, because the list handling
	 * reads pushPolicies.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Without a base dialog there is nothing to show, so the fragment dismisses itself and
		// returns null.
		if (dialog == null) {
			dismiss();

			return null;
		}

		// Loading dialog shared by the load callbacks and the toggle flows, which dismiss it when
		// a request ends.
		progressDialog = new NPLoadingDialog(activity);

		localeManager = NXToyLocaleManager.getInstance();
		policyManager = NXPPolicyManager.getInstance();
		termsManager = NXPTermsManager.getInstance();

		dialog.setContentView(R.layout.push_sms_setting);
		// Window is stretched to fill the screen in both directions.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		adPushImageView = (ImageView) dialog.findViewById(R.id.push_set_on_off);
		nightPushImageView = (ImageView) dialog.findViewById(R.id.night_push_set_on_off);
		smsImageView = (ImageView) dialog.findViewById(R.id.phone_set_on_off);
		emailImageView = (ImageView) dialog.findViewById(R.id.email_set_on_off);
		adPushLinearLayout = (LinearLayout) dialog.findViewById(R.id.pushset_layout);
		nightPushLinearLayout = (LinearLayout) dialog.findViewById(R.id.night_pushset_layout);
		smsLinearLayout = (LinearLayout) dialog.findViewById(R.id.phoneset_layout);
		emailLinearLayout = (LinearLayout) dialog.findViewById(R.id.emailset_layout);

		TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
		adPushTextView = (TextView) dialog.findViewById(R.id.push_set_text);
		nightPushTextView = (TextView) dialog.findViewById(R.id.night_push_set_text);
		TextView smsTextView = (TextView) dialog.findViewById(R.id.phone_set_text);
		TextView emailTextView = (TextView) dialog.findViewById(R.id.email_set_text);
		RelativeLayout backButtonLayout = (RelativeLayout) dialog.findViewById(R.id.backBtn);
		RelativeLayout closeButtonLayout = (RelativeLayout) dialog.findViewById(R.id.closeBtn);
		// Back button is hidden, leaving the close button as the in-dialog way out.
		backButtonLayout.setVisibility(View.GONE);

		// Option put there by newInstance; the label code below reads it without a null check.
		NXPPushMenuOption pushMenuOption = getArguments().getParcelable(KEY_OPTIONS);

		// load menu info
		String title = pushMenuOption.getTitle();
		String pushLabelName = pushMenuOption.getPushLabelName();
		String smsLabelName = pushMenuOption.getSmsLabelName();
		String nightPushName = pushMenuOption.getNightPushName();
		String emailName = pushMenuOption.getEmailName();

		// Each label uses the option's text when NXStringUtil.isNotNull accepts it and otherwise
		// the localized default string.
		if(NXStringUtil.isNotNull(title)) {
			titleTextView.setText(title);
		} else {
			titleTextView.setText(localeManager.getString(R.string.npres_advertisement_receiption_setting_title));
		}

		if (NXStringUtil.isNotNull(pushLabelName)){
			adPushTextView.setText(pushLabelName);
		} else {
			adPushTextView.setText(localeManager.getString(R.string.npres_push_receive_on_off_setting));
		}

		if (NXStringUtil.isNotNull(nightPushName)) {
			nightPushTextView.setText(nightPushName);
		} else {
			nightPushTextView.setText(localeManager.getString(R.string.npres_night_push_receive_on_off_setting_title));
		}

		if (NXStringUtil.isNotNull(smsLabelName)){
			smsTextView.setText(smsLabelName);
		} else {
			smsTextView.setText(localeManager.getString(R.string.npres_phone_collect_on_off_setting));
		}

		if (NXStringUtil.isNotNull(emailName)){
			emailTextView.setText(emailName);
		} else {
			emailTextView.setText(localeManager.getString(R.string.npres_email_receive_on_off_setting_title));
		}
		// init layouts
		adPushImageView.setOnClickListener(swallowClickListener);
		nightPushImageView.setOnClickListener(swallowClickListener);
		smsImageView.setOnClickListener(swallowClickListener);
		emailImageView.setOnClickListener(swallowClickListener);
		// Close also goes through swallowClickListener, which counts the click and then takes it
		// back before calling onBackPressed.
		closeButtonLayout.setOnClickListener(swallowClickListener);

		// First load step: fetch push flags; on failure an alert is shown whose confirm or cancel
		// closes the dialog.
		policyManager.getPushPolicy(activity, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				if (result.errorCode != 0) {
					String failedMessage = localeManager.getString(R.string.npres_request_failed);
					showAlertDialog(failedMessage, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirm and cancel take the same path: drop the loader and try to
							// close, which only happens while no toggle request is counted.
							progressDialog.dismiss();
							onBackPressed();
						}
					}, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							progressDialog.dismiss();
							onBackPressed();

						}
					});
				} else {
					// Result is cast to NXToyGetPushPolicyResult; icons are only switched ON here,
					// so a disabled flag keeps the layout's image.
					pushPolicies = ((NXToyGetPushPolicyResult)result).result.policies;
					if (pushPolicies.getAdPolicy().isEnabled()) {
						adPushImageView.setImageResource(RES_IMAGE_CHECK_ON);
					}
					if (pushPolicies.getNightPolicy().isEnabled()) {
						nightPushImageView.setImageResource(RES_IMAGE_CHECK_ON);
					}
					// Second load step runs only after pushPolicies is assigned, because its ad
					// and night branches read it.
					displayedAdInformationPolicies();
				}
			}
		});
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// Blocks closing while any toggle request is pending; the listener is told of success
		// before the base class closes.
		if (requestingCount <= 0) {
			if (resultListener != null) {
				// Error code 0 with empty texts, tagged with the ShowPushMenu request value.
				resultListener.onResult(new NXToyResult(0, "", "", NXToyRequestTag.ShowPushMenu.getValue()));
			}

			super.onBackPressed();
		}
	}

	public void setResultListener(NPListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * Field initializer, so the listener exists before onCreateDialog attaches it to the views.
	 */
	private View.OnClickListener swallowClickListener = new NXClickListener() {
		@Override
		protected void onSwallowClick(View v) {
			// Counted before dispatch so the decrement in a success callback or in
			// showToastWithPolicyEnabledError balances it.
			++requestingCount;
			int vId = v.getId();

			if(vId == R.id.push_set_on_off) {
				onClickAdPushButton(v);
			} else if(vId == R.id.night_push_set_on_off) {
				onClickNightPushButton(v);
			} else if(vId == R.id.phone_set_on_off) {
				onClickSmsButton(v);
			} else if(vId == R.id.email_set_on_off) {
				onClickEmailButton(v);
			} else if(vId == R.id.closeBtn) {
				// Close is not a request, so the count is restored before onBackPressed checks it;
				// with nothing pending it goes from 0 to 1 and back to 0.
				--requestingCount;
				onBackPressed();
			}
		}
	};

	/**
	 * Second load step: fetches the policy list, keeps each known policy by type, shows its row
	 * and sets its starting icon.
	 */
	private void displayedAdInformationPolicies() {
		policyManager.getPolicyListV2(activity, new NPListener() {

			@Override
			public void onResult(NXToyResult result) {
				// A failure here closes without an alert, unlike the push-policy failure.
				if (result.errorCode != 0) {
					progressDialog.dismiss();
					onBackPressed();
				} else {
					// Ad push row is shown whenever the list call succeeds, even when the list is
					// empty.
					setLayoutVisibleStatus(adPushLinearLayout, true);

					List<NXPPolicy> policyList = ((NXToyGetPolicyListResult)result).result.policyList;

					// With a null or empty list only the ad push row is shown and the four policy
					// fields stay null.
					if (policyList == null || policyList.isEmpty()) {
						progressDialog.dismiss();
					} else {
						for (NXPPolicy policy : policyList) {
							int type = policy.getType();
							int status = policy.getStatus();

							// policy types: 1 phone number, 2 email, 4 ad push, 5 night push
							if(type == 1) {
								phoneNumberPolicy = policy;
								setLayoutVisibleStatus(smsLinearLayout, true);

								// Status 1 sets the ON icon; any other status keeps the existing
								// image.
								if(status == 1) {
									smsImageView.setImageResource(RES_IMAGE_CHECK_ON);
								}
							} else if(type == 2) {
								emailPolicy = policy;
								setLayoutVisibleStatus(emailLinearLayout, true);

								if(policy.getStatus() == 1) {
									emailImageView.setImageResource(RES_IMAGE_CHECK_ON);
								}
							} else if(type == 4){
								adPushPolicy = policy;
								// Ad and night statuses are taken from the push flags fetched
								// earlier rather than from the list, so both sources agree:
								// enabled gives 1, disabled gives 2.
								adPushPolicy.setStatus(pushPolicies.getAdPolicy().isEnabled() ? 1 : 2);
							} else if(type == 5){
								nightPushPolicy = policy;
								nightPushPolicy.setStatus(pushPolicies.getNightPolicy().isEnabled() ? 1 : 2);
								setLayoutVisibleStatus(nightPushLinearLayout, true);
							}
						}

						// With ad push off, night push is shown off, disabled and grey, the same
						// state onClickAdPushButton sets when ad push is switched off.
						if(!pushPolicies.getAdPolicy().isEnabled()) {
							nightPushImageView.setImageResource(RES_IMAGE_CHECK_OFF);
							setEnabled(nightPushImageView, false);
							setTextViewColor(nightPushTextView, Color.DKGRAY);
						}

						progressDialog.dismiss();
					}
				}
			}
		});
	}

	/**
	 * Only ever shows a row; passing false does nothing. The change is posted so it runs on the UI
	 * thread whichever thread the request callback uses.
	 */
	private void setLayoutVisibleStatus(LinearLayout linearLayout, boolean visible) {
		if (visible) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					linearLayout.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Toggles ad push: records term agreement without a dialog when needed, flips the flag
	 * locally, sends all push settings, and on failure restores them from a JSON snapshot.
	 */
	private void onClickAdPushButton(View v) {
		// check current agreement status after clicking
		if(adPushPolicy != null) {
			List<NXToyTerm> currentTermsList = termsManager.getLoginTermsList();
			int agreementValue = policyManager.didAgreeAllTermsFormPolicy(currentTermsList, adPushPolicy.getTermsList());

			// if not agreed to term, change agreement status passively and silently.
			if (agreementValue != 1) {
				List<NXToyTerm> changedTermsList = termsManager.changeTermsAgreementStatus(currentTermsList, adPushPolicy.getTermsList());

				// The null listener means the agreement result is not awaited before the push
				// change below is sent.
				termsManager.agreeTermsWithoutUpdateToyToken(changedTermsList, null);
			}
		}

		// Snapshot taken before the flip so a failed request can restore both flags, including a
		// night flag cleared below.
		final String prevPushPoliciesJsonStr = pushPolicies.toString();
		final NXPPushPolicy pushPolicy = pushPolicies.getAdPolicy();

		if(pushPolicy == null) {
			NXLog.debug("ad push Policy is null!!");
		} else {
			boolean before = pushPolicy.isEnabled();
			pushPolicy.setEnabled(!before);

			// turning ad push on resets night push
			if(!before) {
				pushPolicies.setEnableNightPolicy(false);
			}

			// Icon stays disabled until the request answers; success re-enables it below and
			// failure through showToastWithPolicyEnabledError.
			setEnabled(adPushImageView, false);

			policyManager.setPushPolicy(activity, pushPolicies, new NPListener() {
				@Override
				public void onResult(NXToyResult result) {
					NXLog.debug("agree push result : " + result.toString());

					int errorCode = result.errorCode;

					// On failure pushPolicies is replaced by a new object parsed from the snapshot
					// rather than edited back.
					if ( errorCode != 0) {
						pushPolicies = NXJsonUtil.fromObject(prevPushPoliciesJsonStr, NXPPushPolicies.class);
						showToastWithPolicyEnabledError(adPushImageView, result.errorText);
					} else {
						// Count drops here only on success; the failure path drops it inside
						// showToastWithPolicyEnabledError.
						--requestingCount;
						String resultMsg;

						// Turning on re-enables night push and gives its label the ad push label's
						// colours; turning off also shows night push as off, disables it and greys
						// its label.
						if (pushPolicy.isEnabled()) {
							resultMsg = getStringResource(R.string.npres_push_receive_on);
							setImageViewWithAgreementStatus(adPushImageView.getId(), true);
							setEnabled(nightPushImageView, true);
							setTextViewColor(nightPushTextView, adPushTextView.getTextColors());
						} else {
							resultMsg = getStringResource(R.string.npres_push_receive_off);
							setImageViewWithAgreementStatus(adPushImageView.getId(), false);
							setImageViewWithAgreementStatus(nightPushImageView.getId(), false);
							setEnabled(nightPushImageView, false);
							setTextViewColor(nightPushTextView, Color.DKGRAY);
						}

						if(adPushPolicy != null) {
							// Keeps the list policy's status in step with the flag: enabled 1,
							// disabled 2.
							adPushPolicy.setStatus(pushPolicy.isEnabled() ? 1 : 2);
						}

						// Current UTC time as yyyyMMddHHmmss is what makeResultText turns into the
						// displayed day for Korea.
						String message = makeResultText(errorCode, resultMsg, NXDateUtil.getCurrentUTCTimeFormat("yyyyMMddHHmmss"));
						showAlertDialog(message, null, null);
						setEnabled(adPushImageView, true);
					}
				}
			});
		}
	}

	/**
	 * Toggles night push the same way as ad push, except that no JSON snapshot is taken and the ad
	 * flag is never changed.
	 */
	private void onClickNightPushButton(View v) {
		// check current agreement status after clicking
		if(nightPushPolicy != null) {
			List<NXToyTerm> currentTermsList = termsManager.getLoginTermsList();
			int agreementValue = policyManager.didAgreeAllTermsFormPolicy(currentTermsList, nightPushPolicy.getTermsList());

			// if not agreed to term, change agreement status passively and silently.
			if (agreementValue != 1) {
				List<NXToyTerm> changedTermsList = termsManager.changeTermsAgreementStatus(currentTermsList, nightPushPolicy.getTermsList());

				termsManager.agreeTermsWithoutUpdateToyToken(changedTermsList, null);
			}
		}

		// before, captured below, is the value put back into the night flag if the request fails.
		final NXPPushPolicy pushPolicy = pushPolicies.getNightPolicy();

		if(pushPolicy == null) {
			NXLog.debug("night push Policy is null!!");
		} else {
			boolean before = pushPolicy.isEnabled();
			pushPolicy.setEnabled(!before);

			setEnabled(nightPushImageView, false);

			policyManager.setPushPolicy(activity, pushPolicies, new NPListener() {
				@Override
				public void onResult(NXToyResult result) {
					NXLog.debug("agree night push result : " + result.toString());

					int errorCode = result.errorCode;

					if ( errorCode != 0) {
						// Only the night flag is rolled back to its pre-click value.
						pushPolicies.getNightPolicy().setEnabled(before);
						showToastWithPolicyEnabledError(nightPushImageView, result.errorText);
					} else {
						--requestingCount;
						String resultMsg;

						// Turning on also restores the label colour from the ad push label;
						// turning off changes only the icon.
						if (pushPolicy.isEnabled()) {
							resultMsg = getStringResource(R.string.npres_night_push_receive_on);
							setTextViewColor(nightPushTextView, adPushTextView.getTextColors() );
							setImageViewWithAgreementStatus(nightPushImageView.getId(), true);
						} else {
							resultMsg = getStringResource(R.string.npres_night_push_receive_off);
							setImageViewWithAgreementStatus(nightPushImageView.getId(), false);
						}

						if(nightPushPolicy != null) {
							nightPushPolicy.setStatus(pushPolicy.isEnabled() ? 1 : 2);
						}

						String message = makeResultText(errorCode, resultMsg, NXDateUtil.getCurrentUTCTimeFormat("yyyyMMddHHmmss"));
						showAlertDialog(message, null, null);
						setEnabled(nightPushImageView, true);
					}
				}
			});
		}
	}

	/**
	 * Phone number collection toggle: agreementValue 0 ends with a not-using message, 2 asks for
	 * term agreement and then permission, a missing READ_PHONE_STATE grant asks for permission, an
	 * unreadable number ends with an error, and otherwise the current status picks delete or put.
	 */
	private void onClickSmsButton(View v) {
		final List<NXToyTerm> currentTermsList = termsManager.getLoginTermsList();
		// phoneNumberPolicy is set only when the list had type 1, the same case in which its row
		// is made visible.
		final int agreementValue = policyManager.didAgreeAllTermsFormPolicy(currentTermsList, phoneNumberPolicy.getTermsList());

		// Icon stays disabled until phoneNumberCollectionListener succeeds or
		// showToastWithPolicyEnabledError re-enables it.
		smsImageView.setEnabled(false);

		// Checked first so show is not called again while the loader is already up.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}

		// Permission state is read once, at click time.
		final boolean hasPhonePermission = NXRuntimePermissionManager.getInstance().checkGrantedPermission(activity, android.Manifest.permission.READ_PHONE_STATE);

		// Last step of the permission path: the number obtained there is put, and the outcome goes
		// to the shared collection listener.
		final NPListener phoneNumberListener = new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				if (result.errorCode != 0) {
					showToastWithPolicyEnabledError(smsImageView, result.errorText);
				} else {
					String phoneNumber = ((NXToyPhoneNumberResult)result).result.phoneNumber;
					policyManager.putPhoneNumberPolicy(phoneNumber, phoneNumberCollectionListener);
				}
			}
		};

		// Runs when the permission confirmation dialog reports back, ignoring its result, and asks
		// the policy manager for the number.
		final NPListener permissionConfirmListener = new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				policyManager.setPhoneNumberPolicyFromTerms(activity, phoneNumberListener);
			}
		};

		if (agreementValue == 0) {
			showToastWithPolicyEnabledError(smsImageView, localeManager.getString(R.string.npres_policy_terms_not_using_msg));
		} else if (agreementValue == 2) {
			termsManager.showTermsAgreementFromPolicyDialog(activity, phoneNumberPolicy.getTermsList(), currentTermsList, new NPListener() {
				@Override
				public void onResult(NXToyResult result) {
					// Failure to read the phone number gets its own message; other errors show the
					// returned text.
					if (result.errorCode == NXToyErrorCode.FAILED_GET_PHONE_NUMBER.getCode()) {
						showToastWithPolicyEnabledError(smsImageView, localeManager.getString(R.string.npres_phone_number_not_using_msg));
					} else if (result.errorCode != 0) {
						showToastWithPolicyEnabledError(smsImageView, result.errorText);
					} else {
						policyManager.showPhonePermissionConfirmationDialog(activity, permissionConfirmListener);
					}
				}
			});
		} else if (!hasPhonePermission) {
			policyManager.showPhonePermissionConfirmationDialog(activity, permissionConfirmListener);
		} else if (NXStringUtil.isNull(NXTelephonyUtil.getPhoneNumber(activity))) {
			showToastWithPolicyEnabledError(smsImageView, localeManager.getString(R.string.npres_phone_number_not_using_msg));
		} else {
			// Status 1 means collection is on, so the click deletes it; any other status puts the
			// current number.
			if(phoneNumberPolicy.getStatus() == 1) {
				policyManager.deletePhoneNumberPolicy(NXTelephonyUtil.getPhoneNumber(activity), phoneNumberCollectionListener);
			} else {
				policyManager.putPhoneNumberPolicy(NXTelephonyUtil.getPhoneNumber(activity), phoneNumberCollectionListener);
			}
		}
	}

	/**
	 * Email collection toggle using the session's email id; checks run in order: agreementValue 0,
	 * missing email, then 2 shows the terms dialog before putting, and otherwise the status picks
	 * delete or put.
	 */
	private void onClickEmailButton(View v) {
		final List<NXToyTerm> currentTermsList = termsManager.getLoginTermsList();
		final int agreementValue = policyManager.didAgreeAllTermsFormPolicy(currentTermsList, emailPolicy.getTermsList());

		emailImageView.setEnabled(false);

		// Loader is dismissed later by emailCollectionListener or showToastWithPolicyEnabledError.
		progressDialog.show();

		String emailTemp = "";

		NXToySession session = NXToySessionManager.getInstance().getSession();
		if(session != null){
			emailTemp = session.getEmailId();
		}

		// Final copy so the terms dialog callback can capture the address.
		final String email = emailTemp;

		if (agreementValue == 0) {
			showToastWithPolicyEnabledError(emailImageView, localeManager.getString(R.string.npres_policy_terms_not_using_msg));
		} else if (NXStringUtil.isNull(email)) {
			NXLog.debug("No email to collect.");
			showToastWithPolicyEnabledError(emailImageView, localeManager.getString(R.string.npres_email_can_not_activated_reception));
		} else if (agreementValue == 2) {
			termsManager.showTermsAgreementFromPolicyDialog(activity, emailPolicy.getTermsList(), currentTermsList, new NPListener() {
				@Override
				public void onResult(NXToyResult result) {
					if (result.errorCode != 0) {
						// A failed terms dialog passes null text, so no toast appears, but the
						// counter, loader and icon are still restored.
						showToastWithPolicyEnabledError(emailImageView, null);
					} else {
						policyManager.putEmailPolicy(email, emailCollectionListener);
					}
				}
			});
		} else {
			// Status 1 means collection is on, so the click deletes it; otherwise the address is
			// put.
			if(emailPolicy.getStatus() == 1) {
				policyManager.deleteEmailPolicy(email, emailCollectionListener);
			} else {
				policyManager.putEmailPolicy(email, emailCollectionListener);
			}
		}
	}

	/**
	 * 선택된 {@link NXLocale.COUNTRY} 따라 적절한 리소스를 반환합니다.
	 */
	private String getStringResource(int resId) {
		// Korea uses the KO_KR locale code; every other country uses EN_US.
		return localeManager.getCountry() == NXLocale.COUNTRY.Korea ? localeManager.getString(resId, NXLocale.LOCALE.KO_KR.getLocaleCode()) : localeManager.getString(resId, NXLocale.LOCALE.EN_US.getLocaleCode());
	}

	/**
	 * Builds the alert text: on errorCode 0 in Korea, a bracketed label with the day, then the
	 * on/off message on the next line; elsewhere just the message; any error code gives the
	 * generic push/SMS error string.
	 */
	private String makeResultText(int errorCode, String onOffMsg, String lastUseDate) {
		String message;

		if(errorCode == 0) {
			NXToyCommonPreferenceController.getInstance().getServiceTitle();

			if(localeManager.getCountry() == NXLocale.COUNTRY.Korea) {
				// Input is UTC; shifting it by 9 hours before formatting means, for example, a
				// time of 20:00 UTC is shown as the following day.
				String formattedLastUseDateTime = NXDateUtil.formattedDate(NXDateUtil.changeHour(lastUseDate, "yyyyMMddHHmmss", 9), "yyyyMMddHHmmss", DATE_FORMAT);
				message = String.format("[%s] %s\n%s", "예시회사", formattedLastUseDateTime, onOffMsg);
			} else {
				message = onOffMsg;
			}
		} else {
			message = localeManager.getString(R.string.npres_push_sms_error);
		}

		return message;
	}

	/**
	 * Posted to the UI thread; a confirm button is added every time, cancel by back or outside
	 * touch is allowed, and the cancel listener is set only when given.
	 */
	private void showAlertDialog(String resultMsg, DialogInterface.OnClickListener positiveButtonHandler, final DialogInterface.OnCancelListener onCancelListener) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setView(NXUIUtil.makeTextView(activity, resultMsg, Gravity.NO_GRAVITY)).setCancelable(true).setPositiveButton(getStringResource(R.string.confirm), positiveButtonHandler);

				if (onCancelListener != null) {
					builder.setOnCancelListener(onCancelListener);
				}

				builder.create();
				builder.show().setCanceledOnTouchOutside(true);
			}
		});
	}

	/**
	 * Common failure ending for a toggle: releases one pending request, hides the loader, shows
	 * the text if there is any, and re-enables the icon so the user can try again.
	 */
	private void showToastWithPolicyEnabledError(ImageView targetImageView, final String errorText) {
		--requestingCount;

		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (NXStringUtil.isNotNull(errorText)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, errorText, Toast.LENGTH_SHORT).show();
				}
			});
		}

		targetImageView.setEnabled(true);
	}

	/**
	 * 설정 아이콘을 동의상태에 맞춰 셋팅합니다.
	 * @param imageViewId id of the image view to update
	 * @param agreement agreement status
	 */
	private void setImageViewWithAgreementStatus(final int imageViewId, boolean agreement) {
		// Maps an id back to its field because only ids are passed in; an id matching none of the
		// four leaves every icon unchanged.
		final int resourceId = agreement ? RES_IMAGE_CHECK_ON : RES_IMAGE_CHECK_OFF;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(imageViewId == adPushImageView.getId()) {
					adPushImageView.setImageResource(resourceId);
				} else if(imageViewId == nightPushImageView.getId()) {
					nightPushImageView.setImageResource(resourceId);
				} else if(imageViewId == smsImageView.getId()) {
					smsImageView.setImageResource(resourceId);
				} else if(imageViewId == emailImageView.getId()) {
					emailImageView.setImageResource(resourceId);
				}
			}
		});
	}

	/**
	 * Shared result handler for phone number put and delete: on success the returned
	 * isSubscription value becomes the new status and picks the message and icon, 1 for on and
	 * anything else for off.
	 */
	private NPListener phoneNumberCollectionListener = new NPListener() {
		@Override
		public void onResult(NXToyResult result) {
			NXLog.debug("validate policy result : " + result.toString());

			if (result.errorCode != 0) {
				showToastWithPolicyEnabledError(smsImageView, result.errorText);
			} else {
				--requestingCount;
				smsImageView.setEnabled(true);
				int agreementStatus = ((NXToyPhoneNumberPolicyResult)result).result.isSubscription;
				phoneNumberPolicy.setStatus(agreementStatus);
				String resultMsg = (agreementStatus == 1) ? getStringResource(R.string.npres_phone_collect_on_success) : getStringResource(R.string.npres_phone_collect_off_success);

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				setImageViewWithAgreementStatus(smsImageView.getId(), agreementStatus == 1 ? true : false);

				String message = makeResultText(result.errorCode, resultMsg, NXDateUtil.getCurrentUTCTimeFormat("yyyyMMddHHmmss"));
				showAlertDialog(message, null, null);
			}
		}
	};

	/**
	 * Same flow as phoneNumberCollectionListener for the email put and delete requests, using the
	 * email icon, policy and messages.
	 */
	private NPListener emailCollectionListener = new NPListener() {
		@Override
		public void onResult(NXToyResult result) {
			NXLog.debug("validate policy result : " + result.toString());

			if (result.errorCode != 0) {
				showToastWithPolicyEnabledError(emailImageView, result.errorText);
			} else {
				--requestingCount;
				emailImageView.setEnabled(true);
				int agreementStatus = ((NXToyEmailPolicyResult)result).result.isSubscription;
				emailPolicy.setStatus(agreementStatus);
				String resultMsg = (agreementStatus == 1) ? getStringResource(R.string.npres_email_receive_on) : getStringResource(R.string.npres_email_receive_off);

				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				setImageViewWithAgreementStatus(emailImageView.getId(), agreementStatus == 1 ? true : false);

				String message = makeResultText(result.errorCode, resultMsg, NXDateUtil.getCurrentUTCTimeFormat("yyyyMMddHHmmss"));
				showAlertDialog(message, null, null);
			}
		}
	};

	/**
	 * Null-tolerant wrapper that posts setEnabled to the UI thread so request callbacks can call
	 * it.
	 */
	private void setEnabled(final View view, final boolean enabled) {
		if(view != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setEnabled(enabled);
				}
			});
		}
	}

	/**
	 * Single-colour overload, used to grey the night push label with DKGRAY.
	 */
	private void setTextViewColor(final TextView view, final int color) {
		if(view != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setTextColor(color);
				}
			});
		}
	}

	/**
	 * ColorStateList overload, used to copy the ad push label's colour states onto the night push
	 * label when it becomes usable again.
	 */
	private void setTextViewColor(final TextView view, final ColorStateList color) {
		if(view != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setTextColor(color);
				}
			});
		}
	}
}
