/*
 * Shows a full-screen settings dialog with two toggles: one for ad push agreement and one for
 * phone number collection, whose row appears only if the server's policy list has a type-1 policy.
 * onCreateDialog reads an NXPPushMenuOption from the arguments, sets the labels, marks the push
 * check from the stored preference and then loads the policy list. Each click passes through
 * swallowClickListener, which raises requestingCount and sends the click to the matching handler.
 * The result listeners lower the count again in both their success and error branches. While the
 * count is positive, back presses are ignored; when a request finishes, the user sees an alert
 * built by makeResultText or an error toast.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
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
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.util.NXTelephonyUtil;
import kr.co.callalin.mdev.android.util.NXUIUtil;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyGetPolicyListResult;
import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberResult;
import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.npaccount.push.result.v1.NXToyOffPushResult;
import kr.co.callalin.npaccount.push.result.v1.NXToyOnPushResult;
import kr.co.callalin.npaccount.terms.NXPTermsManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NPAdInformationDialog extends NPDialogBase
{
	public static final String TAG = "NPAdInformationDialog";
	/**
	 * Argument key under which newInstance stores the menu option; onCreateDialog reads it back
	 * with getParcelable.
	 */
	public static final String KEY_OPTIONS = "nxp_push_option";

	/**
	 * Output pattern used by makeResultText to reduce the Korean result timestamp to a date.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final int RES_IMAGE_CHECK_ON = R.drawable.check_t;
	private static final int RES_IMAGE_CHECK_OFF = R.drawable.check_n;


	
	private NPAccount npAccount;
	private NXPPolicyManager policyManager;
	private NXPTermsManager termsManager;
	private NXToyLocaleManager localeManager;
	private NXToyCommonPreferenceController commonPreferenceController;
	private NPListener resultListener;
	private LinearLayout adPushLinearLayout;
	private LinearLayout smsLinearLayout;
	private TextView adPushTextView;
	private ImageView adPushImageView;
	private ImageView smsImageView;
	/**
	 * Assigned only in the policy-list callback from the type-1 entry; onClickSmsButton reads its
	 * terms and status, and phoneNumberCollectionListener writes the new status back so the next
	 * click toggles the other way.
	 */
	private NXPPolicy phoneNumberPolicy;

	/**
	 * Count of user actions still waiting for a result: raised once per click in
	 * swallowClickListener and lowered by the result listeners or showToastWithPolicyEnabledError;
	 * onBackPressed does nothing while it is above zero.
	 */
	private int requestingCount = 0;

	/**
	 * Packs the theme under "android:theme" and the option under KEY_OPTIONS into the arguments,
	 * so the option is available again when onCreateDialog runs.
	 */
	public static NPAdInformationDialog newInstance(Activity activity, NXPPushMenuOption option)
	{
		NPAdInformationDialog dialog = new NPAdInformationDialog();

		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putParcelable(KEY_OPTIONS, option);

		dialog.setArguments(args);

		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// If the base class produced no dialog, the fragment dismisses itself instead of building
		// views on a null dialog.
		if (dialog == null)
		{
			dismiss();

			return null;
		}

		// Created here and shared by all later callbacks, which dismiss it on success or failure.
		progressDialog = new NPLoadingDialog(this.activity);
		npAccount = NPAccount.getInstance();
		localeManager = NXToyLocaleManager.getInstance();
		policyManager = NXPPolicyManager.getInstance();
		termsManager = NXPTermsManager.getInstance();
		commonPreferenceController = NXToyCommonPreferenceController.getInstance();

		dialog.setContentView(R.layout.push_sms_setting);
		dialog.getWindow().setLayout(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		adPushImageView = (ImageView) dialog.findViewById(R.id.push_set_on_off);
		smsImageView = (ImageView) dialog.findViewById(R.id.phone_set_on_off);
		
		adPushLinearLayout = (LinearLayout) dialog.findViewById(R.id.pushset_layout);
		smsLinearLayout = (LinearLayout) dialog.findViewById(R.id.phoneset_layout);
		
		TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
		adPushTextView = (TextView) dialog.findViewById(R.id.push_set_text);
		TextView smsTextView = (TextView) dialog.findViewById(R.id.phone_set_text);
		
		RelativeLayout backButton = (RelativeLayout) dialog.findViewById(R.id.backBtn);
		RelativeLayout closeButton = (RelativeLayout) dialog.findViewById(R.id.closeBtn);
		// The back button is hidden, so the close button and the system back key are the only ways
		// out, and both pass through onBackPressed.
		backButton.setVisibility(View.GONE);

		NXPPushMenuOption option = getArguments().getParcelable(KEY_OPTIONS);

		String title = option.getTitle();
		String adPushTitle = option.getPushLabelName();
		String smsTitle = option.getSmsLabelName();

		// Each label uses the caller's text when it is set and otherwise falls back to a localized
		// default string.
		if (NXStringUtil.isNotNull(title))
		{
			titleTextView.setText(title);
		}
		else
		{
			titleTextView.setText(localeManager.getString(R.string.npres_advertisement_receiption_setting_title));
		}

		if (NXStringUtil.isNotNull(adPushTitle))
		{
			adPushTextView.setText(adPushTitle);
		}
		else
		{
			adPushTextView.setText(localeManager.getString(R.string.npres_push_receive_on_off_setting));
		}

		if (NXStringUtil.isNotNull(smsTitle))
		{
			smsTextView.setText(smsTitle);
		}
		else
		{
			smsTextView.setText(localeManager.getString(R.string.npres_phone_collect_on_off_setting));
		}


		// The three views share one listener, which picks the action from the view id.
		adPushImageView.setOnClickListener(swallowClickListener);
		smsImageView.setOnClickListener(swallowClickListener);
		closeButton.setOnClickListener(swallowClickListener);

		//setting check button image
		if (commonPreferenceController.getPushAgree() == 1) {
			adPushImageView.setImageResource(R.drawable.check_t);
		}
		
		// Runs last so the policy callback finds every view and the progress dialog already
		// assigned.
		displayedAdInformationPolicies();

		return dialog;
	}
	
	@Override
	public void onBackPressed()
	{
		// Blocks closing while a toggle request is pending, so its result listener still has a
		// live dialog to update.
		if(requestingCount > 0)
		{
			return ;
		}
		
		if(resultListener != null)
		{
			// Closing always reports error code 0 with the ShowPushMenu tag to the registered
			// listener, whichever way the user leaves.
			resultListener.onResult(new NXToyResult(0, "", "", NXToyRequestTag.ShowPushMenu.getValue()));
		}
		
		super.onBackPressed();
	}

	public void setResultListener(NPListener listener)
	{
		resultListener = listener;
	}

	/*
	 * initialize
	 * 
	 * 초기 세팅
	 */
	private void displayedAdInformationPolicies()
	{
		policyManager.getPolicyListV2(activity, new NPListener()
		{
			@Override
			public void onResult(NXToyResult result)
			{
				// If the policy list fails to load, the dialog closes itself through
				// onBackPressed, which also notifies resultListener.
				if (result.errorCode != 0)
				{
					progressDialog.dismiss();
					onBackPressed();

					return;
				}

				// The push row is shown whenever the request succeeds, even if the list turns out
				// to be empty.
				setLayoutVisibleStatus(adPushLinearLayout, true);

				List<NXPPolicy> policyList = ((NXToyGetPolicyListResult) result).result.policyList;

				if (policyList == null || policyList.isEmpty())
				{
					progressDialog.dismiss();

					return;
				}

				for (NXPPolicy policyEntity : policyList)
				{
					int policyType = policyEntity.getType();
					int policyStatus = policyEntity.getStatus();

					// Only type 1, the phone number collection policy, is handled; other types are
					// skipped. If several type-1 entries arrive, the last one is kept. A status of
					// 1 means collection is already agreed.
					switch(policyType)
					{
					case 1:
						phoneNumberPolicy = policyEntity;
						setLayoutVisibleStatus(smsLinearLayout, true);
						if (policyStatus == 1)
						{
							smsImageView.setImageResource(R.drawable.check_t);
						}
						break;
					}
				}

				progressDialog.dismiss();

				return;
			}
		});
	}

	/**
	 * Acts only when visible is true, and posts to the UI thread because it is called from a
	 * network callback; passing false changes nothing.
	 */
	private void setLayoutVisibleStatus(final LinearLayout layout, boolean visible)
	{
		if (visible)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					layout.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	private void onClickAdPushButton(View view)
	{
		// The image stays disabled until adPushAgreementListener or the error path turns it back
		// on, which prevents a second request.
		setEnabled(adPushImageView, false);

		int agreeStatus = commonPreferenceController.getPushAgree();

		NXLog.debug("agree status(push) : " + agreeStatus);

		// Only a stored value of 1 (agreed) requests withdrawal (2). Any other value requests
		// agreement (1).
		if (agreeStatus != 1)
		{
			npAccount.setPushAgreement(1, adPushAgreementListener);
		}
		else
		{
			npAccount.setPushAgreement(2, adPushAgreementListener);
		}
	}
	
	private void onClickSmsButton(View view)
	{
		List<NXToyTerm> termList = termsManager.getLoginTermsList();
		// The returned code picks the flow below: 0 means the terms cannot be used, 2 means terms
		// must be agreed first, and any other value goes on to the permission and phone number
		// steps.
		int agreedTermsAndPolicies = policyManager.didAgreeAllTermsFormPolicy(termList, phoneNumberPolicy.getTermsList());

		smsImageView.setEnabled(false);

		if(progressDialog.isShowing() == false)
		{
			progressDialog.show();
		}
		
		// Read up front, but used only in the branch reached when the terms are already settled.
		boolean hasDeviceToPhoneNumberPermission = NXRuntimePermissionManager.getInstance().checkGrantedPermission(activity, "android.permission.READ_PHONE_STATE");

		// Last step of the permission path: once the phone number has been registered from the
		// terms, it is stored as the policy value and the outcome goes to
		// phoneNumberCollectionListener.
		final NPListener registerPhoneNumberListener = new NPListener()
		{
			@Override
			public void onResult(NXToyResult result)
			{
				if (result.errorCode != 0)
				{
					showToastWithPolicyEnabledError(smsImageView, result.errorText);
				}
				else
				{
					final NXToyPhoneNumberResult phoneNumberResult = (NXToyPhoneNumberResult) result;
					policyManager.putPhoneNumberPolicy(phoneNumberResult.result.phoneNumber, phoneNumberCollectionListener);
				}
			}
		};

		// Ignores the result of the permission dialog and always asks the policy manager to obtain
		// the number.
		NPListener getPhoneNumberListener = new NPListener()
		{
			@Override
			public void onResult(NXToyResult result)
			{
				policyManager.setPhoneNumberPolicyFromTerms(activity, registerPhoneNumberListener);
			}
		};

		if (agreedTermsAndPolicies == 0)
		{
			showToastWithPolicyEnabledError(smsImageView, localeManager.getString(R.string.npres_policy_terms_not_using_msg));
		}
		else if (agreedTermsAndPolicies == 2)
		{
			// Shows the terms first; only after they are accepted does the permission dialog run,
			// and then the same chain as the permission-only branch. A failure to get the number
			// gets its own message.
			termsManager.showTermsAgreementFromPolicyDialog(activity, phoneNumberPolicy.getTermsList(), termList, new NPListener()
			{
				@Override
				public void onResult(NXToyResult result)
				{
					if (result.errorCode == NXToyErrorCode.FAILED_GET_PHONE_NUMBER.getCode())
					{
						showToastWithPolicyEnabledError(smsImageView, localeManager.getString(R.string.npres_phone_number_not_using_msg));
					}
					else if (result.errorCode != 0)
					{
						showToastWithPolicyEnabledError(smsImageView, result.errorText);
					}
					else
					{
						policyManager.showPhonePermissionConfirmationDialog(activity, getPhoneNumberListener);
					}
				}
			});
		}
		else if (!hasDeviceToPhoneNumberPermission)
		{
			policyManager.showPhonePermissionConfirmationDialog(activity, getPhoneNumberListener);
		}
		else
		{
			String deviceToPhoneNumber = NXTelephonyUtil.getPhoneNumber(activity);

			// If the device reports no number, the request ends with a toast instead of calling
			// the server.
			if (NXStringUtil.isNull(deviceToPhoneNumber))
			{
				showToastWithPolicyEnabledError(smsImageView, localeManager.getString(R.string.npres_phone_number_not_using_msg));
			}
			else if (phoneNumberPolicy.getStatus() == 1)
			{
				policyManager.deletePhoneNumberPolicy(NXTelephonyUtil.getPhoneNumber(activity), phoneNumberCollectionListener);
			}
			else
			{
				policyManager.putPhoneNumberPolicy(NXTelephonyUtil.getPhoneNumber(activity), phoneNumberCollectionListener);
			}
		}
	}
	
	private NPListener adPushAgreementListener = new NPListener()
	{
		@Override
		public void onResult(NXToyResult result)
		{
			NXLog.debug("agree push result : " + result.toString());

			final int errorCode = result.errorCode;

			if (errorCode != 0)
			{
				showToastWithPolicyEnabledError(adPushImageView, result.errorText);
			}
			else
			{
				requestingCount--;
				adPushImageView.setEnabled(true);

				String title = "";
				String createdAt = "";

				// On and off results are told apart by request tag; each supplies its own
				// createdAt, which makeResultText turns into a date for Korea. If neither tag
				// matches, the title and date stay empty.
				if (result.requestTag == NXToyRequestTag.OnPush.getValue())
				{
					title = getStringResource(R.string.npres_push_receive_on);
					createdAt = ((NXToyOnPushResult) result).result.createdAt;
					setImageViewWithAgreementStatus(adPushImageView.getId(), true);
				}
				else if (result.requestTag == NXToyRequestTag.OffPush.getValue())
				{
					title = getStringResource(R.string.npres_push_receive_off);
					createdAt = ((NXToyOffPushResult) result).result.createdAt;
					setImageViewWithAgreementStatus(adPushImageView.getId(), false);
				}

				String message = makeResultText(result.errorCode, title, createdAt);

				showAlertDialog(message, null, null);
			}
		}
	};

	private NPListener phoneNumberCollectionListener = new NPListener()
	{
		@Override
		public void onResult(NXToyResult result)
		{
			NXLog.debug("validate policy result : " + result.toString());

			if (result.errorCode != 0)
			{
				showToastWithPolicyEnabledError(smsImageView, result.errorText);
			}
			else
			{
				requestingCount--;

				smsImageView.setEnabled(true);

				String title = "";
				// The server result has no timestamp here, so the current UTC time in
				// yyyyMMddHHmmss is passed to makeResultText as the time of the change.
				String message = NXDateUtil.getCurrentUTCTimeFormat("yyyyMMddHHmmss");

				// isSubscription becomes the policy status; for example, 1 shows the check and
				// makes the next click call deletePhoneNumberPolicy.
				int agreeStatus = ((NXToyPhoneNumberPolicyResult) result).result.isSubscription;
				phoneNumberPolicy.setStatus(agreeStatus);

				if (agreeStatus == 1)
				{
					title = getStringResource(R.string.npres_phone_collect_on_success);
				}
				else
				{
					title = getStringResource(R.string.npres_phone_collect_off_success);
				}

				if(progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}

				setImageViewWithAgreementStatus(smsImageView.getId(), agreeStatus == 1);

				message = makeResultText(result.errorCode, title, message);

				showAlertDialog(message, null, null);
			}
		}
	};
	
	/**
	 * Picks the string language from the locale manager's country: Korean for Korea, English for
	 * every other country, whatever the device language.
	 */
	private String getStringResource(int resId)
	{
		if (localeManager.getCountry() == NXLocale.COUNTRY.Korea)
		{
			return localeManager.getString(resId, NXLocale.LOCALE.KO_KR.getLocaleCode());
		}

		return localeManager.getString(resId, NXLocale.LOCALE.EN_US.getLocaleCode());
	}

	/**
	 * Builds the alert text. For Korea it is a bracketed label, the date and the title; elsewhere
	 * it is the title alone. A non-zero error code gives a generic error string instead.
	 */
	private String makeResultText(int errorCode, String title, String message)
	{
		String result = "";

		if (errorCode == 0)
		{
			NXToyCommonPreferenceController.getInstance().getServiceTitle();

			if (localeManager.getCountry() == NXLocale.COUNTRY.Korea)
			{
				// 한국은 시간을 표기한다.
				message = NXDateUtil.formattedDate(NXDateUtil.changeHour(message, "yyyyMMddHHmmss", 9), "yyyyMMddHHmmss", DATE_FORMAT);

				result = String.format("[%s] %s\n%s", "예시회사", message, title);
			}
			else
			{
				result = title;
			}
		}
		else
		{
			result = localeManager.getString(R.string.npres_push_sms_error);
		}

		return result;
	}

	/**
	 * Posts to the UI thread because callers run in network callbacks. Shown callers pass null
	 * listeners, so the confirm button only closes the alert, and a tap outside cancels it.
	 */
	private void showAlertDialog(final String resultMsg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				
				builder.setView(NXUIUtil.makeTextView(activity, resultMsg, Gravity.NO_GRAVITY))
				.setCancelable(true)
				.setPositiveButton(getStringResource(R.string.confirm), listener);
				
				if(cancelListener != null)
				{
					builder.setOnCancelListener(cancelListener);
				}
				
				builder.create();
				builder.show().setCanceledOnTouchOutside(true);
			}
		});
	}

	/**
	 * Shared failure path: it lowers requestingCount, hides the progress dialog, shows a toast
	 * only when the message is not empty and re-enables the view that started the request.
	 */
	private void showToastWithPolicyEnabledError(ImageView view, final String errorMsg)
	{
		requestingCount--;

		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}

		if (NXStringUtil.isNotNull(errorMsg))
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
				}
			});
		}

		view.setEnabled(true);
	}

	/**
	 * Picks the image by comparing viewId with the two check views; any other id changes nothing.
	 */
	private void setImageViewWithAgreementStatus(int viewId, boolean agreed)
	{
		final int resourceId = agreed ? RES_IMAGE_CHECK_ON : RES_IMAGE_CHECK_OFF;

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (viewId == adPushImageView.getId())
				{
					adPushImageView.setImageResource(resourceId);
				}
				else if (viewId == smsImageView.getId())
				{
					smsImageView.setImageResource(resourceId);
				}
			}
		});
	}

	/**
	 * Returns silently on a null view and otherwise applies the change on the UI thread.
	 */
	private void setEnabled(final View view, final boolean enabled)
	{
		if (view == null)
		{
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				view.setEnabled(enabled);
			}
		});
	}
	
	private View.OnClickListener swallowClickListener = new NXClickListener()
	{
		@Override
		protected void onSwallowClick(View view)
		{
			// Counts the action before dispatch so that a back press during the request is
			// ignored.
			requestingCount++;
			int viewId = view.getId();
			if (viewId == R.id.push_set_on_off)
			{
				onClickAdPushButton(view);
			}
			else if (viewId == R.id.phone_set_on_off)
			{
				onClickSmsButton(view);
			}
			else if (viewId == R.id.closeBtn)
			{
				// Undoes the count raised above, so onBackPressed does not see a pending request
				// and block the close.
				requestingCount--;
				onBackPressed();
			}
		}
	};
}
