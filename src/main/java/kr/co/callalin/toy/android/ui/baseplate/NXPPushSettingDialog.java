/*
 * Shows a full-screen settings dialog where the user turns advertising push, night push and, in
 * Korea only, phone-number collection on or off, each backed by a server call through the account
 * object. onCreateDialog loads the current push policies and draws their checkmarks, then hands
 * off to displayPhoneNumberCollectionStatus, which looks up the consent term and, when consent was
 * given, the collection state before dismissLoadingDialog reveals the rows. Clicks go through one
 * shared listener to per-row handlers that either flip the shared pushPolicies and send them, or
 * start the permission, phone-number and validate chain. Each pending request raises
 * requestingCount and its callback lowers it, and onBackPressed will not close while that counter
 * is above zero. Callbacks change the UI only through runOnUiThread.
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
import android.view.LayoutInflater;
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
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyGetPushPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberResult;
import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyValidatePolicyResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Build instances with newInstance so that the theme and the menu options travel in the arguments
 * Bundle; the other fields stay unset until onCreateDialog runs.
 */
public class NXPPushSettingDialog extends NPDialogBase {
    /**
     * Bundle key under which newInstance stores the NXPPushMenuOption that onCreateDialog reads
     * back to get the custom row labels.
     */
    public static final String KEY_OPTIONS = "nxp_push_option";
    public static final String TAG = "NXPPushSettingDialog";

    /**
     * Pattern A is the timestamp layout passed to NXDateUtil.changeHour and used as the source
     * format in getAdPushAgreementResultText; pattern B is the shorter day layout shown to the
     * user, and phoneNumberCollectionListener uses it for the current date.
     */
    private static final String DATE_FORMAT_TYPE_A = "yyyyMMddHHmmss";
    private static final String DATE_FORMAT_TYPE_B = "yyyy-MM-dd";
    /**
     * Values sent as the "method" entry of validatePolicy: "get" reads the collection state, "put"
     * records consent or turns collection on, and "delete" turns collection off.
     */
    private static final String CODE_VALIDATE_POLICY_DATA_METHOD_DELETE = "delete";
    private static final String CODE_VALIDATE_POLICY_DATA_METHOD_PUT = "put";
    private static final String CODE_VALIDATE_POLICY_DATA_METHOD_GET = "get";
    /**
     * 2505 has three uses: it is the policy code searched for in the "terms" list, the policy id
     * passed to every validatePolicy call, and a GET result code that clears
     * isPhoneNumberCollection. A GET result of 2501 sets it.
     */
    private static final int CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER = 2505;
    private static final int CODE_POLICY_NONE_TARGET_USER = 2501;
    /**
     * These values are compared with policy.isTermsAgree. The field starts at -1, which matches
     * none of them, so until a matching policy is loaded displayPhoneNumberCollectionStatus ends
     * in its last branch and keeps the phone row hidden.
     */
    private static final int CODE_PERSONAL_INFO_CONSIGNMENT_AGREE = 1;
    private static final int CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE = 2;
    private static final int CODE_PERSONAL_INFO_CONSIGNMENT_NONE = 0;

    // 한국 UTC +9:00
    // ** if you not Korea, May be required arrangement.
    private static final int UTC_KOREA = 9;
    private static final int DATE_HOUR_OF_DAY = 24;

    // Image resource
    private static final int RES_IMAGE_CHECK_ON = R.drawable.check_t;
    /**
     * setImageViewWithAgreementStatus chooses between these two drawables, while onCreateDialog
     * sets the checked drawable directly.
     */
    private static final int RES_IMAGE_CHECK_OFF = R.drawable.check_n;

    // 화면 표시를 위해 Views
    private ImageView setPushImageView;
    private ImageView setSmsImageView;
    private ImageView setNightPushImageView;
    private ImageView setEmailImageView;
    /**
     * These rows are made visible only by dismissLoadingDialog: the push row always, the night row
     * only in Korea, and the phone row only when asked.
     */
    private LinearLayout pushLinearLayout;
    private LinearLayout smsLinearLayout;
    private LinearLayout nightPushLayout;
    private LinearLayout emailLayout;
    private RelativeLayout closeButton;

    /**
     * The account, locale manager and preference controller are fetched as singletons in
     * onCreateDialog, so any use before that point finds them null.
     */
    private NPAccount account;
    private NXToyLocaleManager localeManager;
    private NXToyCommonPreferenceController commonPrefCtl;
    /**
     * Holds the policies returned by getPushPolicy. The click handlers flip a flag on this shared
     * object before sending it, and the agreement listeners flip it back when the server reports
     * an error, so the local flag tracks what the server last accepted.
     */
    private NXPPushPolicies pushPolicies;

    /**
     * Gets a success result tagged ShowPushMenu when the dialog closes through onBackPressed, or
     * the raw failing result when the collection GET reports an auth crash error.
     */
    private NPListener resultListener;

    /**
     * Number of server calls, permission prompts and alerts still pending. For example, tapping
     * the ad checkbox raises it from 0 to 1, and a close tap does nothing until
     * adPushAgreementListener brings it back to 0.
     */
    private int requestingCount = 0;
    private int personalInfoConsignmentStatus = -1;
    /**
     * Term id and title of the first term in the 2505 policy. The id becomes the last segment of
     * the term page URL, and the title is shown on the consent dialog and the web page.
     */
    private int personalInfoConsignmentId = -1;
    /**
     * Whether the phone number is currently collected. A successful GET sets it, each successful
     * put or delete flips it, and onClickSmsButton reads it to choose between delete and put.
     */
    private boolean isPhoneNumberCollection = false;
    private String personalInfoConsignmentTitle = "";

    /**
     * Stores the default theme under "android:theme" and the options under KEY_OPTIONS in the
     * arguments, so both are available again when the dialog is created.
     */
    public static NXPPushSettingDialog newInstance(Activity activity, NXPPushMenuOption options) {
        NXPPushSettingDialog dialog = new NXPPushSettingDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", NPDialogBase.getToyDefaultTheme(activity));
        args.putParcelable(KEY_OPTIONS, options);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Builds the full-screen view, shows the loading spinner, fills the labels from the options
     * with localized fallbacks, wires the clicks, and starts the policy load. The spinner stays up
     * until the load callback chain ends.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        this.account = NPAccount.getInstance(activity);
        this.localeManager = NXToyLocaleManager.getInstance();
        this.commonPrefCtl = NXToyCommonPreferenceController.getInstance();
        // The loading dialog is created and shown before any request. Every path through the load
        // chain ends by dismissing it, either through dismissLoadingDialog or through the failure
        // alert.
        this.progressDialog = new NPLoadingDialog(activity);

        dialog.setContentView(R.layout.push_sms_setting);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // loading state
        progressDialog.show();

        // make controls from xml
        {
            setPushImageView = (ImageView) dialog.findViewById(R.id.push_set_on_off);
            setSmsImageView = (ImageView) dialog.findViewById(R.id.phone_set_on_off);
            setNightPushImageView = (ImageView) dialog.findViewById(R.id.night_push_set_on_off);
            setEmailImageView = (ImageView) dialog.findViewById(R.id.email_set_on_off);
            pushLinearLayout = (LinearLayout) dialog.findViewById(R.id.pushset_layout);
            smsLinearLayout = (LinearLayout) dialog.findViewById(R.id.phoneset_layout);
            nightPushLayout = (LinearLayout)dialog.findViewById(R.id.night_pushset_layout);
            emailLayout = (LinearLayout) dialog.findViewById(R.id.emailset_layout);

            // 텍스트 처리에 중요한 뷰
            TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
            TextView pushOnOffTextView = (TextView) dialog.findViewById(R.id.push_set_text);
            TextView smsOnOffTextView = (TextView) dialog.findViewById(R.id.phone_set_text);
            TextView nightPushOnOffTextView = (TextView)dialog.findViewById(R.id.night_push_set_text);

            RelativeLayout backButton = (RelativeLayout) dialog.findViewById(R.id.backBtn);
            closeButton = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

            // The back button is hidden, so the close button and the system back key both lead to
            // onBackPressed and its counter check.
            backButton.setVisibility(View.GONE);

            // Get options
            NXPPushMenuOption pushMenuOption = getArguments().getParcelable(KEY_OPTIONS);
            // Each of the four labels uses the option value when NXStringUtil.isNotNull accepts it
            // and falls back to a localized default string otherwise.
            String title = pushMenuOption.getTitle();
            String pushName = pushMenuOption.getPushLabelName();
            String smsName = pushMenuOption.getSmsLabelName();
            String nightPushName = pushMenuOption.getNightPushName();

            // set titles
            if (NXStringUtil.isNotNull(title)) {
                titleTextView.setText(title);
            } else {
                titleTextView.setText(localeManager.getString(R.string.npres_advertisement_receiption_setting_title));
            }

            if (NXStringUtil.isNotNull(pushName)) {
                pushOnOffTextView.setText(pushName);
            } else {
                pushOnOffTextView.setText(localeManager.getString(R.string.npres_push_receive_on_off_setting));
            }

            if (NXStringUtil.isNotNull(smsName)) {
                smsOnOffTextView.setText(smsName);
            } else {
                smsOnOffTextView.setText(localeManager.getString(R.string.npres_phone_collect_on_off_setting));
            }

            if(NXStringUtil.isNotNull(nightPushName)){
                nightPushOnOffTextView.setText(nightPushName);
            }else{
                nightPushOnOffTextView.setText(localeManager.getString(R.string.npres_night_push_receive_on_off_setting_title));
            }
        }

        // set listeners
        {
            // NXPPush agreement default
            setPushImageView.setOnClickListener(swallowClickListener);

            // NXPPush night agreement default
            setNightPushImageView.setOnClickListener(swallowClickListener);

            // Phone number agreement
            setSmsImageView.setOnClickListener(swallowClickListener);

            // Cancel button
            closeButton.setOnClickListener(swallowClickListener);
        }


        // 광고성 정보 수신 동의/거부 여부 조회 및 표시
        account.getPushPolicy(new NPListener() {
            @Override
            public void onResult(NXToyResult result) {

                // getPushPolicy does not raise requestingCount, so at this point the counter is
                // normally 0. Both OK and cancel on the failure alert therefore dismiss the
                // spinner and let onBackPressed close the dialog.
                if (result.errorCode != 0) {
                    // 실패 처리 (Failure handling)
                    String message = localeManager.getString(R.string.npres_request_failed);
                    showAlertDialog(message,new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.dismiss();
                            onBackPressed();
                        }
                    },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    progressDialog.dismiss();
                                    onBackPressed();
                                }
                            });


                } else {
                    // 성공 처리 (Success handling)
                    NXToyGetPushPolicyResult policyResult = (NXToyGetPushPolicyResult) result;
                    // The checkboxes are only ever switched on here, never off. After that, the
                    // phone row is evaluated whether or not push consent is on, and that step is
                    // also what dismisses the spinner.
                    pushPolicies = policyResult.result.policies;

                    if (pushPolicies.getAdPolicy().isEnabled()) {
                        setPushImageView.setImageResource(R.drawable.check_t);
                    }
                    if (pushPolicies.getNightPolicy().isEnabled()){
                        setNightPushImageView.setImageResource(R.drawable.check_t);
                    }
                    // 수신 동의/거부 상관 없이 표시
                    displayPhoneNumberCollectionStatus();
                }
            }
        });

        return dialog;
    }

    /**
     * Disables the checkbox so that further taps are ignored until adPushAgreementListener enables
     * it again. The flag is flipped locally before the whole policies object is sent. For example,
     * enabled true becomes false and is sent; if the server fails, the listener restores true.
     */
    private void onClickAdPushButton(View view){
        setPushImageView.setEnabled(false);

        boolean val = !pushPolicies.getAdPolicy().isEnabled();
        pushPolicies.getAdPolicy().setEnabled(val);

        requestingCount++;
        NXPPush.setPolicy(activity, pushPolicies, adPushAgreementListener);
    }

    /**
     * Without consent (NONE or DISAGREE), the consent dialog opens first. Otherwise the permission
     * and phone number are obtained, then delete is sent if collection is on and put if it is off,
     * and phoneNumberCollectionListener flips the flag. A failed number lookup ends here with
     * nothing shown to the user.
     */
    private void onClickSmsButton(View view){
        if(this.personalInfoConsignmentStatus == CODE_PERSONAL_INFO_CONSIGNMENT_NONE ||
                this.personalInfoConsignmentStatus == CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE)
        {
            showPersonalInformationConsignmentDialog();
        }
        else
        {
            getPhoneNumber(new NPListener() {

                @Override
                public void onResult(NXToyResult result) {
                    if (result.errorCode == 0) {
                        if (isPhoneNumberCollection)
                            validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_DELETE, phoneNumberCollectionListener);
                        else
                            validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_PUT, phoneNumberCollectionListener);
                    }
                }
            });
        }
    }

    /**
     * Same as the ad push handler but for the night policy: disable the checkbox, flip the flag
     * locally, count the request, and send the whole policies object with
     * nightPushAgreementListener.
     */
    private void onClickNightPushButton(View view){
        setNightPushImageView.setEnabled(false);

        boolean val = !pushPolicies.getNightPolicy().isEnabled();
        pushPolicies.getNightPolicy().setEnabled(val);

        requestingCount++;
        NXPPush.setPolicy(activity, pushPolicies, nightPushAgreementListener);
    }

    /**
     * One listener serves all four clickable views and picks the action by view id; any other id
     * is ignored.
     */
    private View.OnClickListener swallowClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View v) {
            int id = v.getId();
            if (id == R.id.push_set_on_off) {
                onClickAdPushButton(v);
            } else if (id == R.id.phone_set_on_off) {
                onClickSmsButton(v);
            } else if (id == R.id.night_push_set_on_off){
                onClickNightPushButton(v);
            } else if (id == R.id.closeBtn) {
                onBackPressed();
            }
        }
    };

    /**
     * Closes only when no request is pending. A press made while requests are pending is dropped
     * rather than queued, so the user has to press again once the counter returns to 0.
     */
    @Override
    public void onBackPressed() {
        if (this.requestingCount == 0) {
            if (resultListener != null) {
                resultListener.onResult(new NXToyResult(0, "", "", NXToyRequestTag.ShowPushMenu.getValue()));
            }
            super.onBackPressed();
        }
    }

    /**
     * Set this before the user can close the dialog; while it is null, the results reported on
     * close or on an auth error are not delivered.
     */
    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * 입력한 전화번호는 한국에만 사용되기 때문에 한국에서만 보이 도록 한다.
     */
    private void displayPhoneNumberCollectionStatus() {
        // When both MNC and MCC come back null or empty, and likewise when the country is not
        // Korea, only the push rows are shown and the phone row stays hidden.
        String mnc = NXTelephonyUtil.getMnc(activity.getApplicationContext());
        String mcc = NXTelephonyUtil.getMcc(activity.getApplicationContext());

        // mnc, mcc 모두 null 로 확인되면, 무조건 X
        if(NXStringUtil.isNull(mnc) && NXStringUtil.isNull(mcc)){
            dismissLoadingDialog(false);
            return;
        }

        // 한국이 아니면 X
        // ** if you not Korea, May be required arrangement.
        if ( localeManager.getCountry() != NXLocale.COUNTRY.Korea) {
            dismissLoadingDialog(false);
            return;
        }

        // Only Korea reaches this point. The counter covers the terms lookup, so the dialog cannot
        // close while the nested callbacks below are still running.
        requestingCount++;
        account.getPolicy("terms", new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                // The decrement comes first so that it pairs with the increment above on every
                // branch, including failed results.
                requestingCount--;
                if (result.errorCode == 0) {
                    NXToyPolicyResult policyResult = (NXToyPolicyResult) result;
                    List<NXToyPolicy> policies = policyResult.result.policy;
                    if (policies != null && policies.size() != 0) {
                        for (NXToyPolicy policy : policies) {
                            if (policy.code == CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER) {
                                // Takes the first term of the first policy whose code is 2505. If
                                // no such policy is found, the status keeps its previous value,
                                // which is -1 on the first load.
                                personalInfoConsignmentId = policy.terms.get(0).termID;
                                personalInfoConsignmentTitle = policy.terms.get(0).title;
                                personalInfoConsignmentStatus = policy.isTermsAgree;
                                break;
                            }
                        }

                    }
                }

                // Without consent, the row is shown without querying the collection state, so a
                // tap on it opens the consent dialog.
                if (personalInfoConsignmentStatus == CODE_PERSONAL_INFO_CONSIGNMENT_NONE
                        || personalInfoConsignmentStatus == CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE) {
                    dismissLoadingDialog(true);
                } else if (personalInfoConsignmentStatus == CODE_PERSONAL_INFO_CONSIGNMENT_AGREE){
                    // With consent, the GET needs the phone number, so the permission step runs
                    // first. getPhoneNumber keeps its own increments and decrements of the counter
                    // balanced.
                    getPhoneNumber(new NPListener() {
                        @Override
                        public void onResult(NXToyResult result) {
                            if (result.errorCode == 0) {
                                validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_GET,
                                        new NPListener() {
                                            @Override
                                            public void onResult(NXToyResult result) {
                                                // Pairs with the increment made in
                                                // validatePhoneNumberCollectionPolicy.
                                                requestingCount--;
                                                NXLog.debug("get collection phone number Policy result : " + result.toString());
                                                NXToyValidatePolicyResult policyResult = (NXToyValidatePolicyResult) result;
                                                if (policyResult.errorCode == 0) {
                                                    // A result code other than 2501 or 2505 leaves
                                                    // isPhoneNumberCollection unchanged, so the checkbox
                                                    // shows its previous value.
                                                    int code = policyResult.result.code;
                                                        // 정책 확인 : 2505 => 전화번호 수집 정책 대상 사용자 = false
                                                        // 정책 확인 : 2501 => 정책에 대상이 아닌 사용자 = true
                                                        if (code == CODE_POLICY_NONE_TARGET_USER) {
                                                            isPhoneNumberCollection = true;
                                                        } else if (code == CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER) {
                                                            isPhoneNumberCollection = false;
                                                        }

                                                    setImageViewWithAgreementStatus(setSmsImageView.getId(), isPhoneNumberCollection);
                                                    dismissLoadingDialog(true);
                                                } else {
                                                    // 엑세스 토큰 에러 처리(access token invalidate)
                                                    if (account.isAuthCrashError(policyResult.errorCode)) {
                                                        // On an auth crash error, the caller gets the raw
                                                        // result and the dialog is dismissed directly. This
                                                        // skips onBackPressed, so the counter check and the
                                                        // ShowPushMenu result do not apply.
                                                        if (resultListener != null) {
                                                            resultListener.onResult(policyResult);
                                                        }
                                                        progressDialog.dismiss();
                                                        dismiss();
                                                    } else {
                                                        // For other errors, the phone row stays hidden and a
                                                        // short toast reports the failure.
                                                        dismissLoadingDialog(false);
                                                        String message = localeManager.getString(R.string.npres_push_sms_error);
                                                        showToast(message, Toast.LENGTH_SHORT);
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                // A denied permission or a missing number still shows the phone
                                // row, but without querying its state.
                                dismissLoadingDialog(true);
                            }
                        }
                    });
                } else {
                    // Reached for the initial -1 status or any other unmatched value, so the phone
                    // row stays hidden.
                    dismissLoadingDialog(false);
                }
            }

        });
    }

    /**
     * Shows a consent dialog that cannot be cancelled. Agree and disagree both store the choice
     * and send it through setPersonalInformationConsignmentStatus. The underlined text opens the
     * term page in a web dialog, and the consent dialog stays open while it does.
     */
    private void showPersonalInformationConsignmentDialog() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(activity);

                LayoutInflater inflater = activity.getLayoutInflater();

                // inflate the layout
                View view = inflater.inflate(R.layout.personal_info_consignment_alert_dialog, null);

                TextView titleView = (TextView) view.findViewById(R.id.personal_info_consignment_title);
                Button agreeButton = (Button) view.findViewById(R.id.personal_info_consignment_agree);
                Button disagreeButton = (Button) view.findViewById(R.id.personal_info_consignment_disagree);
                TextView contentsView = (TextView) view.findViewById(R.id.personal_info_consignment_contents);

                titleView.setText(personalInfoConsignmentTitle);

                SpannableString content = new SpannableString(activity.getResources().getString(R.string.npres_privacy_information_consigment_contents_view_btn));
                // The underline span covers the whole string, from index 0 to its length.
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                contentsView.setText(content);

                builder.setView(view)
                        .setCancelable(false)
                        .create();

                // set alert
                final AlertDialog alertDialog = builder.show();

                // The buttons are wired after show() so that their handlers can capture the dialog
                // they must dismiss.
                agreeButton.setOnClickListener(new NXClickListener() {
                    @Override
                    public void onSwallowClick(View v) {
                        personalInfoConsignmentStatus = CODE_PERSONAL_INFO_CONSIGNMENT_AGREE;
                        setPersonalInformationConsignmentStatus();
                        alertDialog.dismiss();
                    }
                });

                disagreeButton.setOnClickListener(new NXClickListener() {
                    @Override
                    public void onSwallowClick(View v) {
                        personalInfoConsignmentStatus = CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE;
                        setPersonalInformationConsignmentStatus();
                        alertDialog.dismiss();
                    }
                });

                contentsView.setOnClickListener(new NXClickListener() {
                    @Override
                    protected void onSwallowClick(View v) {
                        // Builds the page server URL followed by "/term/text/" and the term id;
                        // for example, id 12 gives "<page server>/term/text/12".
                        StringBuilder url = new StringBuilder();
                        url.append(NXToyServerURL.getPageServerURL()).append("/term/text/")
                                .append(personalInfoConsignmentId);

                        NPWebDialogTitleBar infoDialog = NPWebDialogTitleBar.newInstance(activity, personalInfoConsignmentTitle, url.toString());
                        infoDialog.showDialog(activity, "NPWebDialogTitleBar");
                    }
                });
            }
        });
    }

    /**
     * Records the consent choice with a put call that sends an empty phone number and the current
     * status. The callback does not look at errorCode; it only opens the collection confirm dialog
     * when the choice was AGREE. After a DISAGREE, the next tap on the row opens the consent
     * dialog again.
     */
    private void setPersonalInformationConsignmentStatus() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("phone", "");
        params.put("method", CODE_VALIDATE_POLICY_DATA_METHOD_PUT);
        params.put("isTermsAgree", personalInfoConsignmentStatus);
        ++this.requestingCount;
        account.validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, params,
                new NPListener() {

                    @Override
                    public void onResult(NXToyResult result) {
                        --requestingCount;
                        // 전화번호 수집 후 동의가 가능한 Dialog 생성
                        if (personalInfoConsignmentStatus == CODE_PERSONAL_INFO_CONSIGNMENT_AGREE) {
                            showPhoneNumberCollectionConfirmDialog();
                        }
                    }
                });
    }

    /**
     * Shows a confirm dialog that cannot be cancelled. Its button gets the permission and the
     * number, then sends put. The dialog is dismissed after the lookup whether or not it
     * succeeded.
     */
    private void showPhoneNumberCollectionConfirmDialog() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(activity);

                LayoutInflater inflater = activity.getLayoutInflater();

                View view = inflater.inflate(R.layout.phone_number_collection_alert_dialog, null);

                Button confirmBtn = (Button) view.findViewById(R.id.phone_number_collection_policy_confirm);

                builder.setView(view)
                        .setCancelable(false)
                        .create();

                final AlertDialog alertDialog = builder.show();

                confirmBtn.setOnClickListener(new NXClickListener() {
                    @Override
                    protected void onSwallowClick(View v) {
                        getPhoneNumber(new NPListener() {

                            @Override
                            public void onResult(NXToyResult result) {
                                if (result.errorCode == 0) {
                                    validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_PUT,
                                            phoneNumberCollectionListener);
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
     * Asks for READ_PHONE_STATE with a message that puts the phone permission group name into the
     * "before" text. The listener gets success with the number, FAILED_GET_PHONE_NUMBER when the
     * number is empty, or PERMISSION_DENIED after the denial alert is acknowledged. 100001 is
     * passed as the request code.
     */
    private void getPhoneNumber(final NPListener listener) {
        String[] permissions = {
                Manifest.permission.READ_PHONE_STATE
        };

        final NXRuntimePermissionManager localPermissionManager = NXRuntimePermissionManager.getInstance();
        String localMessage = String.format(
                localeManager.getString(R.string.npres_runtime_permission_message_before),
                localeManager.getString(R.string.npres_runtime_permission_group_phone));

        ++this.requestingCount;
        localPermissionManager.requestPermissions(activity, permissions,
                100001,
                localMessage, new NXRuntimePermissionListener() {

                    @Override
                    public void onResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
                        --requestingCount;
                        // Only the first grant result is checked, because only one permission is
                        // requested.
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            String phoneNumber = NXTelephonyUtil.getPhoneNumber(activity);

                            if (NXStringUtil.isNotNull(phoneNumber)) {
                                NXToyPhoneNumberResult phoneNumberResult = new NXToyPhoneNumberResult(0,
                                        "success", "");
                                phoneNumberResult.result.phoneNumber = phoneNumber;

                                if (listener != null) {
                                    listener.onResult(phoneNumberResult);
                                }
                            } else {
                                NXLog.debug("Not found phone number");
                                if (listener != null) {
                                    listener.onResult(new NXToyPhoneNumberResult(
                                            NXToyErrorCode.FAILED_GET_PHONE_NUMBER.getCode(),
                                            "Not found phone number", ""));
                                }
                            }
                        } else {
                            // The counter is raised again while the denial alert is on screen, so
                            // the dialog cannot close before the user acknowledges it and the
                            // listener is called.
                            ++requestingCount;
                            localPermissionManager.showPermissionAlert(activity,
                                    localeManager.getString(R.string.npres_runtime_permission_message_after),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            --requestingCount;

                                            NXToyResult result = new NXToyResult();
                                            result.errorCode = NXToyErrorCode.PERMISSION_DENIED.getCode();
                                            result.errorText = localeManager.getString(R.string.npres_runtime_permission_denied_msg);
                                            result.errorDetail = localeManager.getString(R.string.npres_runtime_permission_denied_msg);
                                            NXLog.debug(result.toString());
                                            if (listener != null) {
                                                listener.onResult(result);
                                            }
                                        }
                                    });
                        }
                    }
                }
        );
    }

    /**
     * Reads the phone number from the device again instead of using the number returned by
     * getPhoneNumber. The counter is raised here, so the listener passed in must lower it;
     * phoneNumberCollectionListener and the GET callback both do.
     */
    private void validatePhoneNumberCollectionPolicy(String method, NPListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone", NXTelephonyUtil.getPhoneNumber(activity));
        params.put("method", method);
        ++this.requestingCount;
        account.validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, params, listener);
    }

    /**
     * 한국에서는 한국어 리소스로 문자열을 가져온다.
     */
    private String getStringResource(int id) {
        // In Korea, strings are read with the ko_KR locale whatever the device language is;
        // elsewhere the manager's default lookup is used.
        if (localeManager.getCountry() == NXLocale.COUNTRY.Korea) {
            return localeManager.getString(id, NXLocale.LOCALE.KO_KR.getLocaleCode());
        } else {
            return localeManager.getString(id);
        }
    }

    /**
     * push 동의/거부 결과 텍스트를 가져온다.
     */
    private String getAdPushAgreementResultText(int errorCode, String resultString,
                                                String dateString) {
        // On success, builds "[service title]" followed by a line with the result text; in Korea
        // the formatted date is also placed after the title. For example, outside Korea with title
        // "Game" and text "On", the result is "[Game]\nOn". On failure, it returns the generic
        // push and SMS error string.
        String resultText = "";
        if (errorCode == 0) {
            String serviceTitle = commonPrefCtl.getServiceTitle();
            if (localeManager.getCountry() == NXLocale.COUNTRY.Korea) {
                String date = NXDateUtil.formattedDate(NXDateUtil.changeHour(dateString,
                        DATE_FORMAT_TYPE_A, UTC_KOREA), DATE_FORMAT_TYPE_A, DATE_FORMAT_TYPE_B);

                resultText = String.format("[%s] %s\n%s", serviceTitle, date, resultString);
            } else {
                resultText = String.format("[%s]\n%s", serviceTitle, resultString);
            }
        } else {
            resultText = localeManager.getString(R.string.npres_push_sms_error);
        }

        return resultText;
    }

    /**
     * Runs on the UI thread because it is called from network callbacks. It always dismisses the
     * spinner and shows the push row, shows the night row only in Korea, and shows the phone row
     * only when the argument is true.
     */
    private void dismissLoadingDialog(final boolean isDisplaySmsLayout) {
        this.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressDialog.dismiss();
                // force visibility
                pushLinearLayout.setVisibility(View.VISIBLE);
                if(localeManager.getCountry() == NXLocale.COUNTRY.Korea) {
                    nightPushLayout.setVisibility(View.VISIBLE);
                }
                if (isDisplaySmsLayout) {
                    smsLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * When the positive button listener is null, the button only closes the alert. The alert can
     * also be cancelled with back or an outside touch, and that calls cancelListener when one was
     * given.
     */
    private void showAlertDialog(final String resultMsg,
                                 final DialogInterface.OnClickListener listener,
                                 final DialogInterface.OnCancelListener cancelListener) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                TextView textView = NXUIUtil.makeTextView(activity, resultMsg, Gravity.NO_GRAVITY);
                builder.setView(textView)
                        .setCancelable(true)
                        .setPositiveButton(getStringResource(R.string.confirm),
                                listener);
                if (cancelListener != null) {
                    builder.setOnCancelListener(cancelListener);
                }

                builder.create();
                AlertDialog alertDialog = builder.show();
                alertDialog.setCanceledOnTouchOutside(true);
            }
        });

    }

    /**
     * Posts to the UI thread so that callbacks running on any thread can show a toast.
     */
    private void showToast(final String msg, final int duration) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, duration).show();
            }
        });

    }

    /**
     * Maps the checked state to one of the two drawables and applies it to the checkbox with the
     * matching id; an id that matches none of the three checkboxes changes nothing.
     */
    private void setImageViewWithAgreementStatus(final int agreementImageId, final boolean isAgreement) {
        final int resImage = (isAgreement ? RES_IMAGE_CHECK_ON : RES_IMAGE_CHECK_OFF);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (agreementImageId == setPushImageView.getId()) {
                    setPushImageView.setImageResource(resImage);
                }else if(agreementImageId == setNightPushImageView.getId()){
                    setNightPushImageView.setImageResource(resImage);
                } else if (agreementImageId == setSmsImageView.getId()) {
                    setSmsImageView.setImageResource(resImage);
                }
            }
        });

    }

    // 전화번호 수집 new 정책
    private NPListener phoneNumberCollectionListener = new NPListener() {
        // On success, flips isPhoneNumberCollection whether put or delete was sent; this relies on
        // the caller choosing the method from the current flag. The message shows today's date in
        // pattern B. On failure, the error text is shown as a toast and the flag is left
        // unchanged.
        @Override
        public void onResult(NXToyResult result) {
            --requestingCount;
            NXLog.debug("validate policy result : " + result.toString());
            if (result.errorCode == 0) {
                String contentsString = "";
                String contentsDateString = NXDateUtil.getCurrentTimeFormat(DATE_FORMAT_TYPE_B);
                if (isPhoneNumberCollection) {
                    isPhoneNumberCollection = false;
                    contentsString = String.format("[%s] %s\n%s", commonPrefCtl.getServiceTitle(),
                            contentsDateString, getStringResource(R.string.npres_phone_collect_off_success));
                } else {
                    isPhoneNumberCollection = true;
                    contentsString = String.format("[%s] %s\n%s", commonPrefCtl.getServiceTitle(),
                            contentsDateString, getStringResource(R.string.npres_phone_collect_on_success));
                }

                setImageViewWithAgreementStatus(setSmsImageView.getId(), isPhoneNumberCollection);
                showAlertDialog(contentsString, null, null);
            } else {
                showToast(result.errorText, Toast.LENGTH_SHORT);
            }
        }

    };

    /**
     * ad policy listener
     */
    private NPListener adPushAgreementListener = new NPListener() {

        // On success, redraws the ad checkbox from the flag that was already flipped locally and
        // shows a confirmation alert. On failure, reverts the flip and shows a toast. In both
        // cases the checkbox is enabled again.
        @Override
        public void onResult(NXToyResult result) {
            --requestingCount;
            NXLog.debug("agree push result : " + result.toString());
            int errorCode = result.errorCode;
            String resultString = "";
            if (errorCode == 0) {
                if (pushPolicies.getAdPolicy().isEnabled()) {
                    resultString = getStringResource(R.string.npres_push_receive_on);
                    setImageViewWithAgreementStatus(setPushImageView.getId(), true);

                } else {
                    resultString = getStringResource(R.string.npres_push_receive_off);
                    setImageViewWithAgreementStatus(setPushImageView.getId(), false);

                }
                // errorCode is known to be 0 here, so the success text is built; the date argument
                // is passed as an empty string.
                String alertMsg = getAdPushAgreementResultText(errorCode, resultString,"");

                showAlertDialog(alertMsg,null,null);
            } else {
                pushPolicies.getAdPolicy().setEnabled(!pushPolicies.getAdPolicy().isEnabled());
                showToast(result.errorText, Toast.LENGTH_LONG);
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPushImageView.setEnabled(true);
                }
            });

        }
    };

    /**
     * Same handling as adPushAgreementListener, but for the night policy and its checkbox: redraw
     * and confirm on success, revert and toast on failure, then enable the checkbox again.
     */
    private NPListener nightPushAgreementListener = new NPListener() {
        @Override
        public void onResult(NXToyResult result) {
            --requestingCount;
            NXLog.debug("agree night push result : " + result.toString());

            int errorCode = result.errorCode;
            String resultString = "";

            if(errorCode == 0){
                // 동의
                if(pushPolicies.getNightPolicy().isEnabled()) {
                    resultString = getStringResource(R.string.npres_night_push_receive_on);
                    setImageViewWithAgreementStatus(setNightPushImageView.getId(), true);
                }
                // 거부
                else {
                    resultString = getStringResource(R.string.npres_night_push_receive_off);
                    setImageViewWithAgreementStatus(setNightPushImageView.getId(), false);
                }

                String alertMsg = getAdPushAgreementResultText(errorCode, resultString, "");
                showAlertDialog(alertMsg, null, null);

            } else {
                // Undoes the flip made in onClickNightPushButton so the local flag matches what
                // the server last accepted.
                pushPolicies.getNightPolicy().setEnabled(!pushPolicies.getNightPolicy().isEnabled());
                showToast(result.errorText, Toast.LENGTH_LONG);
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setNightPushImageView.setEnabled(true);
                }
            });
        }
    };
}
