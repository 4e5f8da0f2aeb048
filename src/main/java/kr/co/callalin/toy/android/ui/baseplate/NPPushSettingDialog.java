/*
 * Shows a full-screen settings dialog with two opt-in rows, one for advertising push and one for
 * phone-number collection, and keeps each in step with the server through NPAccount.
 * onCreateDialog builds the views, wires the clicks and starts displayPhoneNumberCollectionStatus,
 * which decides whether the phone row appears and sets its check image; the push row's starting
 * image comes from the stored push-agreement preference. Each toggle goes through asynchronous
 * account or permission calls whose callbacks update the check images on the UI thread, show a
 * confirmation alert and pass the result to the optional result listener. The shared
 * requestingCount field counts requests in flight, and the close button and back key act only when
 * it is zero.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionListener;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.util.NXTelephonyUtil;
import kr.co.callalin.mdev.android.util.NXUIUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberResult;
import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyValidatePolicyResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;
import kr.co.callalin.npaccount.push.result.v1.NXToyOffPushResult;
import kr.co.callalin.npaccount.push.result.v1.NXToyOnPushResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.listener.NPListener;

/**
 * NPPushSettingDialog
 * 광고성 푸시 수신 및 휴대폰 번호 수집 동의 설정
 */
public class NPPushSettingDialog extends NPDialogBase {
    public static final String TAG = "NPPushSettingDialog";
    /**
     * Bundle keys that newInstance writes and onCreateDialog reads back; a caption that is missing
     * or rejected by isNotNull is replaced by a localized default.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_PUSH_TITLE = "pushTitle";
    public static final String KEY_SMS_TITLE = "smsTitle";
    /**
     * Type A is the pattern of the createdAt value in push results, and type B is the pattern
     * shown to the user, both in the push alert and in the phone-collection alert.
     */
    private static final String DATE_FORMAT_TYPE_A = "yyyyMMddHHmmss";
    private static final String DATE_FORMAT_TYPE_B = "yyyy-MM-dd";
    private static final int UTC_KOREA = 9;
    private static final int DATE_HOUR_OF_DAY = 24;
    /**
     * Check images for a row: on means agreed or collecting, off means not.
     * setImageViewWithAgreementStatus chooses between them, while onCreateDialog sets the on image
     * directly for a stored push agreement.
     */
    private static final int RES_IMAGE_CHECK_ON = R.drawable.check_t;
    private static final int RES_IMAGE_CHECK_OFF = R.drawable.check_n;
    /**
     * Values for the method entry in the validatePolicy data map. Get is sent once at startup to
     * read the collection state, put is sent when collection is off (and also carries the
     * consignment answer), and delete is sent when collection is on.
     */
    private static final String CODE_VALIDATE_POLICY_DATA_METHOD_GET = "get";
    private static final String CODE_VALIDATE_POLICY_DATA_METHOD_PUT = "put";
    private static final String CODE_VALIDATE_POLICY_DATA_METHOD_DELETE = "delete";
    /**
     * Values of the policy's isTermsAgree as held in privacyConsignedStatus. Both none and
     * disagree send a phone-row tap to the consignment prompt instead of the server toggle, and
     * both still make the phone row visible at startup.
     */
    private static final int CODE_PERSONAL_INFO_CONSIGNMENT_NONE = 0;
    private static final int CODE_PERSONAL_INFO_CONSIGNMENT_AGREE = 1;
    private static final int CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE = 2;
    /**
     * Result codes of the get validation: CODE_POLICY_NONE_TARGET_USER marks collection as on and
     * CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER marks it as off. The second code is also the
     * policy searched for in the terms list and the policy id passed to every validatePolicy call.
     */
    private static final int CODE_POLICY_NONE_TARGET_USER = 2501;
    private static final int CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER = 2505;
    /**
     * Count of asynchronous requests still pending. It is incremented before each account or
     * permission request and decremented at the start of the matching callback, and the denial
     * alert in getPhoneNumber adds one more until its button is pressed. The close button and back
     * key only close the dialog while the count is zero.
     */
    private int requestingCount = 0;

    /**
     * Stays -1 until the terms lookup finds the phone-collection policy and stores its
     * isTermsAgree. The consignment prompt's buttons later overwrite it before the answer is sent.
     * At startup any value other than none, disagree or agree keeps the phone row hidden.
     */
    private int privacyConsignedStatus = -1;
    /**
     * Taken from the first term of the phone-collection policy. The id forms the /term/text/ page
     * URL, and the title heads both the consignment prompt and the web dialog it opens.
     */
    private int personalInfoConsignmentId = -1;
    /**
     * Whether phone-number collection is on. It is set by the get validation at startup and
     * flipped by phoneNumberCollectionListener after each successful put or delete. It decides
     * which method the next tap sends and which image the phone row shows.
     */
    private boolean isPhoneNumberCollection = false;
    private String personalInfoConsignmentTitle = "";

    /**
     * Stores the default theme and the three optional captions in the fragment arguments.
     * onCreateDialog falls back to localized defaults for captions that are null or empty.
     */
    public static NPPushSettingDialog newInstance(final Activity _activity, final String _title, final String _pushTitle, final String _smsTitle) {
        NPPushSettingDialog dialog = new NPPushSettingDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(_activity));
        bundle.putString(KEY_TITLE, _title);
        bundle.putString(KEY_PUSH_TITLE, _pushTitle);
        bundle.putString(KEY_SMS_TITLE, _smsTitle);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Optional and may stay null. It receives the server result after the user closes a success
     * alert. It also receives the validation result when an auth-crash error closes the dialog
     * during startup.
     */
    private NPListener resultListener;
    private NPAccount account;
    private NXToyLocaleManager localeManager;
    private NXToyCommonPreferenceController commonPrefCtl;

    private ImageView setPushImageView;
    private ImageView setSmsImageView;
    private LinearLayout pushLinearLayout;
    private LinearLayout smsLinearLayout;
    private RelativeLayout closeButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // When the base class returns no dialog, the fragment dismisses itself and no views,
        // listeners or requests are set up.
        if (dialog == null) {
            dismiss();
            return null;
        }

        account = NPAccount.getInstance(activity);
        localeManager = NXToyLocaleManager.getInstance();
        commonPrefCtl = NXToyCommonPreferenceController.getInstance();

        dialog.setContentView(R.layout.push_sms_setting);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The progress dialog stays up until dismissLoadingDialog runs. That method is the only
        // code here that makes the push and phone rows visible, so neither row can be tapped
        // before the startup lookup ends.
        progressDialog.show();

        setPushImageView = dialog.findViewById(R.id.push_set_on_off);
        setSmsImageView = dialog.findViewById(R.id.phone_set_on_off);
        pushLinearLayout = dialog.findViewById(R.id.pushset_layout);
        smsLinearLayout = dialog.findViewById(R.id.phoneset_layout);

        TextView tvTitle = dialog.findViewById(R.id.title);
        TextView tvPush = dialog.findViewById(R.id.push_set_text);
        TextView tvSms = dialog.findViewById(R.id.phone_set_text);
        RelativeLayout backBtn = dialog.findViewById(R.id.backBtn);
        closeButton = dialog.findViewById(R.id.closeBtn);

        String title = getArguments().getString(KEY_TITLE, "");
        String pushTitle = getArguments().getString(KEY_PUSH_TITLE, "");
        String smsTitle = getArguments().getString(KEY_SMS_TITLE, "");

        // Only the close button is offered for leaving the screen.
        backBtn.setVisibility(View.GONE);

        if (NXStringUtil.isNotNull(title)) {
            tvTitle.setText(title);
        } else {
            tvTitle.setText(localeManager.getString(R.string.npres_advertisement_receiption_setting_title));
        }

        if (NXStringUtil.isNotNull(pushTitle)) {
            tvPush.setText(pushTitle);
        } else {
            tvPush.setText(localeManager.getString(R.string.npres_push_receive_on_off_setting));
        }

        if (NXStringUtil.isNotNull(smsTitle)) {
            tvSms.setText(smsTitle);
        } else {
            tvSms.setText(localeManager.getString(R.string.npres_phone_collect_on_off_setting));
        }

        // Only a stored value of exactly 1 counts as agreed here; for any other value the layout's
        // own image is left in place.
        if (commonPrefCtl.getPushAgree() == 1)
            setPushImageView.setImageResource(R.drawable.check_t);

        setPushImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image stays disabled until adPushAgreementListener enables it again on
                // either success or failure, so a second tap cannot start another request while
                // one is pending.
                setPushImageView.setEnabled(false);
                int agree = commonPrefCtl.getPushAgree();
                NXLog.debug("agree status(push) : " + agree);
                requestingCount++;
                // A stored 1 (agreed) requests 2 and any other value requests agreement (1); the
                // callback tells the two apart by requestTag OnPush or OffPush, not by the value sent.
                if (agree != 1) {
                    account.setPushAgreement(1, adPushAgreementListener);
                } else {
                    account.setPushAgreement(2, adPushAgreementListener);
                }
            }
        });

        setSmsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without recorded consent the consignment prompt comes first. Otherwise the phone
                // number is read, asking for the permission if needed, and the server is told to
                // stop collecting (delete) when isPhoneNumberCollection is true or to start (put)
                // when it is false. If the number cannot be read, nothing further happens.
                if (privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_NONE || privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE) {
                    showPersonalInformationConsignmentDialog();
                } else {
                    getPhoneNumber(new NPListener() {
                        @Override
                        public void onResult(NXToyResult result) {
                            if (result.errorCode == 0){
                                if (isPhoneNumberCollection) {
                                    validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_DELETE, phoneNumberCollectionListener);
                                } else {
                                    validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_PUT, phoneNumberCollectionListener);
                                }
                            }
                        }
                    });
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while any request counted in requestingCount is pending, so no
                // callback runs against a dismissed dialog's views.
                if (requestingCount == 0) {
                    dismiss();
                }
            }
        });

        // Starts the asynchronous startup lookup. The dialog is returned straight away, with the
        // progress dialog showing over it.
        displayPhoneNumberCollectionStatus();

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Same rule as the close button: back is swallowed while requests are pending.
        if (requestingCount == 0) {
            super.onBackPressed();
        }
    }

    public void setResultListener(NPListener _listener) {
        resultListener = _listener;
    }

    /**
     * Handles the replies to both push-on and push-off requests. On success, the request tag picks
     * the message, the createdAt date and the new check image, and the alert passes the result to
     * resultListener whether it is confirmed or cancelled. On failure only a toast with errorText
     * is shown and resultListener is not called. In both cases the push image is enabled again at
     * the end.
     */
    private NPListener adPushAgreementListener = new NPListener() {
        @Override
        public void onResult(final NXToyResult result) {
            requestingCount--;
            NXLog.debug("agree push result : " + result.toString());

            int errorCode = result.errorCode;

            if (errorCode == 0) {
                String msg = "";
                String agreeDate = "";
                // A successful reply with any other tag leaves msg and agreeDate empty and the
                // image unchanged, but it still shows an alert.
                if (result.requestTag == NXToyRequestTag.OnPush.getValue()) {
                    msg = getStringResource(R.string.npres_push_receive_on);
                    agreeDate = ((NXToyOnPushResult) result).result.createdAt;
                    setImageViewWithAgreementStatus(setPushImageView.getId(), true);
                } else if (result.requestTag == NXToyRequestTag.OffPush.getValue()) {
                    msg = getStringResource(R.string.npres_push_receive_off);
                    agreeDate = ((NXToyOffPushResult) result).result.createdAt;
                    setImageViewWithAgreementStatus(setPushImageView.getId(), false);
                }

                final String pushResultText = getAdPushAgreementResultText(errorCode, msg, agreeDate);

                // Building the alert is posted to the UI thread, like every other view or dialog
                // change made from these callbacks.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder
                                .setView(NXUIUtil.makeTextView(activity, pushResultText, Gravity.NO_GRAVITY))
                                .setCancelable(true)
                                .setPositiveButton(localeManager.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (resultListener != null)
                                            resultListener.onResult(result);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (resultListener != null)
                                            resultListener.onResult(result);
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.setCanceledOnTouchOutside(true);
                        alert.show();
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, result.errorText, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Runs after both branches, so the tap target is usable again after any reply.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPushImageView.setEnabled(true);
                }
            });
        }
    };

    /**
     * Decides whether the phone row is shown and sets its image. If both mnc and mcc are missing,
     * or the locale manager's country is not Korea, only the push row is revealed. Otherwise the
     * terms policies are fetched and the phone-collection policy's consent decides the path. None
     * or disagree shows the row. Agree reads the phone number and asks the server with get whether
     * collection is on. Any other value, including -1 after a failed or empty lookup, keeps the
     * row hidden.
     */
    private void displayPhoneNumberCollectionStatus() {
        String mnc = NXTelephonyUtil.getMnc(activity.getApplicationContext());
        String mcc = NXTelephonyUtil.getMcc(activity.getApplicationContext());
        // The lookup is skipped only when both telephony codes are missing; either one being
        // present is enough to continue.
        if (NXStringUtil.isNull(mnc) && NXStringUtil.isNull(mcc)) {
            dismissLoadingDialog(false);
        } else {
            // The country comes from the locale manager's setting, not from the SIM codes read
            // above.
            boolean isKorean = localeManager.getCountry() == NXLocale.COUNTRY.Korea ? true : false;
            if (!isKorean) {
                dismissLoadingDialog(false);
            } else {
                requestingCount++;
                account.getPolicy("terms", new NPListener() {
                    @Override
                    public void onResult(NXToyResult result) {
                        requestingCount--;

                        if (result.errorCode == 0) {
                            List<NXToyPolicy> policyList = ((NXToyPolicyResult) result).result.policy;
                            // A failed request or an empty list leaves privacyConsignedStatus at
                            // -1, which later keeps the phone row hidden.
                            if (policyList != null && policyList.size() != 0) {
                                for (NXToyPolicy policy : policyList) {
                                    if (policy.code == CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER) {
                                        // Only the first term of the first matching policy is
                                        // used. This assumes the matched policy has at least one
                                        // term.
                                        personalInfoConsignmentId = policy.terms.get(0).termID;
                                        personalInfoConsignmentTitle = policy.terms.get(0).title;
                                        privacyConsignedStatus = policy.isTermsAgree;
                                        break;
                                    }
                                }
                            }
                        }

                        if (privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_NONE || privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE) {
                            dismissLoadingDialog(true);
                        } else if (privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_AGREE) {
                            // Consent is on record, so the current collection state is read from
                            // the server before the row is shown.
                            getPhoneNumber(new NPListener() {
                                @Override
                                public void onResult(NXToyResult result) {
                                    if (result.errorCode == 0){
                                        validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_GET, new NPListener() {
                                            @Override
                                            public void onResult(NXToyResult result) {
                                                // This decrement pairs with the increment inside
                                                // validatePhoneNumberCollectionPolicy; the
                                                // getPhoneNumber count was already settled in its
                                                // own callback.
                                                requestingCount--;
                                                NXLog.debug("get collection phone number Policy result : " + result.toString());
                                                NXToyValidatePolicyResult nxToyValidatePolicyResult = (NXToyValidatePolicyResult) result;
                                                if (nxToyValidatePolicyResult.errorCode == 0) {
                                                    // Any other success code keeps the current value of
                                                    // isPhoneNumberCollection, which is still false at
                                                    // startup, so the row shows the off image.
                                                    if (nxToyValidatePolicyResult.result.code == CODE_POLICY_NONE_TARGET_USER) {
                                                        isPhoneNumberCollection = true;
                                                    } else if (nxToyValidatePolicyResult.result.code == CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER) {
                                                        isPhoneNumberCollection = false;
                                                    }
                                                    setImageViewWithAgreementStatus(setSmsImageView.getId(), isPhoneNumberCollection);
                                                    dismissLoadingDialog(true);
                                                } else {
                                                    // An auth-crash error passes the result to
                                                    // resultListener and closes both the progress dialog
                                                    // and this dialog directly, without checking
                                                    // requestingCount. Any other error reveals only the
                                                    // push row and shows a generic error toast.
                                                    if (account.isAuthCrashError(result.errorCode)) {
                                                        if (resultListener != null)
                                                            resultListener.onResult(nxToyValidatePolicyResult);
                                                        progressDialog.dismiss();
                                                        NPPushSettingDialog.this.dismiss();
                                                    } else {
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                dismissLoadingDialog(false);
                                                                Toast.makeText(activity, localeManager.getString(R.string.npres_push_sms_error), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        // When the number cannot be read or the permission is
                                        // refused, the phone row is still shown, with the image
                                        // left as laid out.
                                        dismissLoadingDialog(true);
                                    }
                                }
                            });
                        } else {
                            // Reached for any consent value other than the three known codes,
                            // including -1.
                            dismissLoadingDialog(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows a prompt that cannot be cancelled, titled with the policy term. Agree and disagree
     * both store the choice in privacyConsignedStatus, send it to the server and close the prompt.
     * The underlined link opens the term text in a web dialog and leaves the prompt open.
     */
    private void showPersonalInformationConsignmentDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View customAlertDialog = activity.getLayoutInflater().inflate(R.layout.personal_info_consignment_alert_dialog, null);

                TextView consignment_title = customAlertDialog.findViewById(R.id.personal_info_consignment_title);
                Button btn_agree = customAlertDialog.findViewById(R.id.personal_info_consignment_agree);
                Button btn_disagree = customAlertDialog.findViewById(R.id.personal_info_consignment_disagree);
                TextView btn_contents_view = customAlertDialog.findViewById(R.id.personal_info_consignment_contents);

                consignment_title.setText(personalInfoConsignmentTitle);
                SpannableString content = new SpannableString(activity.getResources().getString(R.string.npres_privacy_information_consigment_contents_view_btn));
                // Underlines the whole link caption, from its first character to its full length.
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                btn_contents_view.setText(content);

                builder.setView(customAlertDialog).setCancelable(false).create();
                final AlertDialog alertDialog = builder.show();
                btn_agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        privacyConsignedStatus = CODE_PERSONAL_INFO_CONSIGNMENT_AGREE;
                        setPersonalInformationConsignmentStatus();
                        alertDialog.dismiss();
                    }
                });

                btn_disagree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        privacyConsignedStatus = CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE;
                        setPersonalInformationConsignmentStatus();
                        alertDialog.dismiss();
                    }
                });

                btn_contents_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pageUrl = NXToyServerURL.getPageServerURL();
                        // For a term id of 12, the page is the page server URL followed by
                        // /term/text/12.
                        final String url = pageUrl + "/term/text/" + personalInfoConsignmentId;

                        NPWebDialogTitleBar titleBar = NPWebDialogTitleBar.newInstance(activity, personalInfoConsignmentTitle, url);
                        titleBar.showDialog(activity, "NPWebDialogTitleBar");
                    }
                });
            }
        });
    }

    /**
     * Sends the prompt's answer as a put with an empty phone entry and isTermsAgree set to
     * privacyConsignedStatus. The reply's error code is not read. Only the stored answer decides
     * what follows: agree opens the collection notice, and disagree ends the flow with the row
     * unchanged.
     */
    private void setPersonalInformationConsignmentStatus() {
        Map<String, Object> data = new HashMap<>();
        data.put("phone", "");
        data.put("method", CODE_VALIDATE_POLICY_DATA_METHOD_PUT);
        data.put("isTermsAgree", privacyConsignedStatus);

        requestingCount++;
        account.validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, data, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                requestingCount--;
                if (privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_AGREE) {
                    showPhoneNumberCollectionConfirmDialog();
                }
            }
        });
    }

    /**
     * Shows a notice that cannot be cancelled. Its confirm button reads the phone number and, on
     * success, sends a put through phoneNumberCollectionListener. The notice closes only after
     * getPhoneNumber reports, so any permission prompt or denial alert appears over it first.
     */
    private void showPhoneNumberCollectionConfirmDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View customAlertDialog = activity.getLayoutInflater().inflate(R.layout.phone_number_collection_alert_dialog, null);

                Button btn_confirm = customAlertDialog.findViewById(R.id.phone_number_collection_policy_confirm);
                builder.setView(customAlertDialog).setCancelable(false).create();
                final AlertDialog alertDialog = builder.show();
                btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getPhoneNumber(new NPListener() {
                            @Override
                            public void onResult(NXToyResult result) {
                                if (result.errorCode == 0){
                                    validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_PUT, phoneNumberCollectionListener);
                                } else {
                                    NXLog.debug("Disagree collection phone number or not found phone number.");
                                }

                                alertDialog.dismiss();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Requests READ_PHONE_STATE with a rationale message and always reports back through
     * _listener. It reports error code 0 with the number, FAILED_GET_PHONE_NUMBER when the number
     * is empty, or PERMISSION_DENIED after the user answers the denial alert. Only the first grant
     * result is checked, which matches the single permission asked for.
     */
    private void getPhoneNumber(final NPListener _listener) {
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE
        };
        requestingCount++;
        NXRuntimePermissionManager.getInstance().requestPermissions(activity, permissions, 100001,
                String.format(localeManager.getString(R.string.npres_runtime_permission_message_before),
                        localeManager.getString(R.string.npres_runtime_permission_group_phone)), new NXRuntimePermissionListener() {
                    @Override
                    public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                        requestingCount--;

                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            String phoneNumber = NXTelephonyUtil.getPhoneNumber(activity);
                            if (NXStringUtil.isNotNull(phoneNumber)) {
                                // The phone number goes into the result object, although
                                // validatePhoneNumberCollectionPolicy does not take it from there.
                                NXToyPhoneNumberResult nxToyPhoneNumberResult = new NXToyPhoneNumberResult(0, "success", "");
                                nxToyPhoneNumberResult.result.phoneNumber = phoneNumber;

                                if (_listener != null) {
                                    _listener.onResult(nxToyPhoneNumberResult);
                                }
                            } else {
                                NXLog.debug("Not found phone number");
                                if (_listener != null) {
                                    _listener.onResult(new NXToyPhoneNumberResult(NXToyErrorCode.FAILED_GET_PHONE_NUMBER.getCode(), "Not found phone number", ""));
                                }
                            }
                        } else {
                            // The extra count keeps the dialog open while the denial alert is up.
                            // It is released only in that alert's button handler, just before the
                            // denied result is reported.
                            requestingCount++;
                            NXRuntimePermissionManager.getInstance().showPermissionAlert(activity, localeManager.getString(R.string.npres_runtime_permission_message_after), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestingCount--;
                                    NXToyResult nxToyResult = new NXToyResult();
                                    nxToyResult.errorCode = NXToyErrorCode.PERMISSION_DENIED.getCode();
                                    nxToyResult.errorText = localeManager.getString(R.string.npres_runtime_permission_denied_msg);
                                    nxToyResult.errorDetail = localeManager.getString(R.string.npres_runtime_permission_denied_msg);
                                    NXLog.debug(nxToyResult.toString());
                                    if (_listener != null) {
                                        _listener.onResult(nxToyResult);
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Handles both put and delete replies without reading which one was sent. On success it simply
     * flips isPhoneNumberCollection, so the field must still hold the value the caller used to
     * choose the method. The alert shows the service title, the device's current date in
     * yyyy-MM-dd, and the on or off message. Only its confirm button passes the result to
     * resultListener. A failure only shows a toast with errorText and leaves the field and image
     * unchanged.
     */
    private NPListener phoneNumberCollectionListener = new NPListener() {
        @Override
        public void onResult(final NXToyResult result) {
            requestingCount--;
            NXLog.debug("validate policy result : " + result.toString());
            if (result.errorCode == 0) {
                String alertMsg = "";
                String currentDate = NXDateUtil.getCurrentTimeFormat(DATE_FORMAT_TYPE_B);

                if (isPhoneNumberCollection) {
                    isPhoneNumberCollection = false;
                    alertMsg = String.format("[%s] %s\n%s", commonPrefCtl.getServiceTitle(), currentDate,
                            getStringResource(R.string.npres_phone_collect_off_success));
                } else {
                    isPhoneNumberCollection = true;
                    alertMsg = String.format("[%s] %s\n%s", commonPrefCtl.getServiceTitle(), currentDate,
                            getStringResource(R.string.npres_phone_collect_on_success));
                }

                setImageViewWithAgreementStatus(setSmsImageView.getId(), isPhoneNumberCollection);
                showAlertDialog(alertMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (resultListener != null)
                            resultListener.onResult(result);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, result.errorText, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Sends the phone-collection validation with the chosen method. Each call adds one to
     * requestingCount, and every listener passed in subtracts one when it runs.
     */
    private void validatePhoneNumberCollectionPolicy(String method, NPListener listener) {
        HashMap<String, Object> data = new HashMap<>();
        // The number is read from telephony again here rather than taken from the getPhoneNumber
        // result, so this relies on READ_PHONE_STATE already being granted; every caller
        // reaches it only after getPhoneNumber reports error code 0.
        data.put("phone", NXTelephonyUtil.getPhoneNumber(activity));
        data.put("method", method);
        requestingCount++;
        account.validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, data, listener);
    }

    private String getStringResource(int resID) {
        // When the country is Korea, the string is fetched with the Korean locale code explicitly;
        // otherwise the locale manager's current locale is used.
        return localeManager.getCountry() == NXLocale.COUNTRY.Korea ?
                localeManager.getString(resID, NXLocale.LOCALE.KO_KR.getLocaleCode()) :
                localeManager.getString(resID);
    }

    /**
     * In Korea the createdAt value is passed through changeHour with UTC_KOREA (9) hours before
     * being reformatted from yyyyMMddHHmmss to yyyy-MM-dd, so only the shifted date is shown;
     * elsewhere no date appears. It is only called with error code 0.
     */
    private String getAdPushAgreementResultText(int errorCode, String msg, String createdAt) {
        String result = "";
        if (errorCode == 0) {
            String serviceTitle = commonPrefCtl.getServiceTitle();
            // Korea format: "[title] date" on the first line and the message on the second line.
            // Other countries get "[title]" with the message below it.
            if (localeManager.getCountry() == NXLocale.COUNTRY.Korea)
                result = String.format("[%s] %s\n%s", serviceTitle,
                        NXDateUtil.formattedDate(NXDateUtil.changeHour(createdAt, DATE_FORMAT_TYPE_A, UTC_KOREA),
                                DATE_FORMAT_TYPE_A, DATE_FORMAT_TYPE_B), msg);
            else
                result = String.format("[%s]\n%s", serviceTitle, msg);
        } else {
            result = localeManager.getString(R.string.npres_push_sms_error);
        }

        return result;
    }

    /**
     * Always reveals the push row, and reveals the phone row only when smsVisibility is true.
     * Nothing here hides a row again. The work is posted to the UI thread because most callers run
     * inside request callbacks.
     */
    private void dismissLoadingDialog(final boolean smsVisibility) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                pushLinearLayout.setVisibility(View.VISIBLE);
                if (smsVisibility) {
                    smsLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The alert can be closed by the back key or an outside touch. In that case the listener is
     * not called, unlike the push alert, which also passes its result on cancel.
     */
    private void showAlertDialog(final String resultMsg, final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String positiveText = getStringResource(R.string.confirm);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder
                        .setView(NXUIUtil.makeTextView(activity, resultMsg, Gravity.NO_GRAVITY))
                        .setCancelable(true)
                        .setPositiveButton(positiveText, listener);

                builder.create();
                builder.show().setCanceledOnTouchOutside(true);
            }
        });
    }

    /**
     * Takes a view id rather than a view and compares it against both image views' ids; an id that
     * matches neither changes nothing. The drawable is chosen before posting, so only the final
     * image swap runs on the UI thread.
     */
    private void setImageViewWithAgreementStatus(final int viewId, final boolean isCollectionAgreement) {
        final int resId = isCollectionAgreement ? RES_IMAGE_CHECK_ON : RES_IMAGE_CHECK_OFF;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewId == setPushImageView.getId()) {
                    setPushImageView.setImageResource(resId);
                } else if (viewId == setSmsImageView.getId()) {
                    setSmsImageView.setImageResource(resId);
                }
            }
        });
    }
}
