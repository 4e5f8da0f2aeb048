/*
 * Fetches policy lists from the server and works out, from the terms a user agreed to, which
 * optional policies should be on: ad push, night push, email collection, phone number collection
 * and funds settlement. It then sends the resulting state back through request classes or the push
 * module. Nearly every method is asynchronous: it posts a request, reads the push module or opens
 * a dialog, and reports through an NPListener callback, often by chaining several callbacks.
 * setAllEnabledPolicy is the main path: it fetches the V2 list, sorts the policies by type, and
 * runs the push, email and phone steps. The stored policy API version picks the V1 or V2 phone
 * number and funds settlement implementations, and the push service version decides which push
 * calls are allowed.
 */
package kr.co.callalin.npaccount.policy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.core.locale.NXLocale;
import com.callalin.core.log.NXLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionListener;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.util.NXTelephonyUtil;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.request.NXToyDeleteEmailPolicyRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetEmailPolicyRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetPolicyListRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetPolicyRequest;
import kr.co.callalin.npaccount.auth.request.NXToyPutEmailPolicyRequest;
import kr.co.callalin.npaccount.auth.request.NXToyValidatePolicyRequest;
import kr.co.callalin.npaccount.auth.result.NXToyEmailPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyGetPolicyListResult;
import kr.co.callalin.npaccount.auth.result.NXToyGetPushPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyGetSmsEnabledResult;
import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberResult;
import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyValidatePolicyResult;
import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;
import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;
import kr.co.callalin.npaccount.policy.impl.NXPFundsSettlementPolicyImplV1;
import kr.co.callalin.npaccount.policy.impl.NXPFundsSettlementPolicyImplV2;
import kr.co.callalin.npaccount.policy.impl.NXPPhoneNumberPolicyImplV1;
import kr.co.callalin.npaccount.policy.impl.NXPPhoneNumberPolicyImplV2;
import kr.co.callalin.npaccount.policy.interfaces.NXPFundsSettlementPolicy;
import kr.co.callalin.npaccount.policy.interfaces.NXPPhoneNumberPolicy;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.push.NXPPushErrorCode;
import kr.co.callalin.npaccount.push.NXPPushLog;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.npaccount.push.NXPPushPolicy;
import kr.co.callalin.npaccount.setting.NPOptionManager;
import kr.co.callalin.npaccount.terms.NXPTermsManager;
import kr.co.callalin.toy.android.ui.etc.NPSettlementFundDialog;
import kr.co.callalin.toy.android.ui.etc.NPSettlementFundItemConfirmDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Holds no per-instance state. Every method reads shared state from the preference, session,
 * locale, permission and push singletons, so the single instance only groups the operations.
 */
public class NXPPolicyManager {
    /**
     * Policy type strings for getPolicyListV1; getSmsEnabled passes TYPE_POLICY_TERMS, and the
     * request carries the string to the server unchanged.
     */
    public static final String TYPE_POLICY_PURCHASE	= "purchase";
    public static final String TYPE_POLICY_TERMS	= "terms";

    /**
     * Not exist policy
     */
    public static final int POLICY_NONE = 0;

    /**
     * Agree NEXON terms
     */
    public static final int POLICY_AGREE = 1;

    /**
     * Disagree NEXON terms
     */
    public static final int POLICY_DISAGREE = 2;

    /**
     * Server-side policy codes. CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER is the code sent with
     * validatePolicy and matched in getSmsEnabled. CODE_POLICY_NONE_TARGET_USER is the validate
     * result code that getSmsEnabled treats as SMS enabled.
     */
    public static final int CODE_POLICY_NONE = 2500;
    public static final int CODE_POLICY_NONE_TARGET_USER = 2501;
    public static final int CODE_POLICY_JAPAN_SETTLEMENT_FOUND_YEARS = 2502;
    public static final int CODE_POLICY_JAPAN_SETTLEMENT_FOUND_UNDER_AGE = 2503;
    public static final int CODE_POLICY_JAPAN_SETTLEMENT_FOUND_OVER_AGE = 2504;
    public static final int CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER = 2505;

    /**
     * Values of NXPPolicy.getType() that setAllEnabledPolicy switches on; the email methods also
     * stamp CODE_POLICY_TYPE_EMAIL onto the policy they return.
     */
    public static final int CODE_POLICY_TYPE_PHONE_NUMBER = 1;
    public static final int CODE_POLICY_TYPE_EMAIL = 2;
    public static final int CODE_POLICY_TYPE_FUNDS_SETTLEMTNT = 3;
    public static final int CODE_POLICY_TYPE_AD_PUSH = 4;
    public static final int CODE_POLICY_TYPE_NIGHT_PUSH = 5;

    // For validatePolicy
    public static final String CODE_VALIDATE_POLICY_DATA_PHONE = "phone";
    /**
     * Keys and method values for the data map given to validatePolicy.
     * setPersonalInformationConsingenmentState sends method put with an empty phone and the agree
     * flag; getSmsEnabled sends method get with the device phone number.
     */
    public static final String CODE_VALIDATE_POLICY_DATA_METHOD = "method";
    public static final String CODE_VALIDATE_POLICY_DATA_IS_TERMS_AGREE = "isTermsAgree";
    public static final String CODE_VALIDATE_POLICY_DATA_METHOD_GET = "get";
    public static final String CODE_VALIDATE_POLICY_DATA_METHOD_PUT = "put";
    public static final String CODE_VALIDATE_POLICY_DATA_METHOD_DELETE = "delete";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile NXPPolicyManager instance;
    /**
     * Pattern used to fill the {%DATE} placeholder in agreement toasts, for example 2000-01-31.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Lazily creates the singleton. The second null check inside the lock stops two threads that
     * both passed the first check from each creating an instance.
     */
    public static NXPPolicyManager getInstance() {
        if (instance == null) {
            synchronized (NXPPolicyManager.class) {
                if (instance == null) {
                    instance = new NXPPolicyManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private NXPPolicyManager() {
    }

    /**
     * Policy API version from common preferences. A value of 1 selects the V1 phone number and
     * funds settlement implementations, and any other value selects V2. showFundsSettlement also
     * retags its results when the value is 2.
     */
    private int getPolicyVersion() {
        return NXToyCommonPreferenceController.getInstance().getPolicyApiVer();
    }

    /**
     * get policy list V1
     *
     * @param context
     * @param policyType
     * @param listener
     */
    public void getPolicyListV1(Context context, String policyType, final NPListener listener) {
        // MCC and MNC come from telephony as strings but are sent as integers; a null value stays
        // 0.
        String mcc = NXTelephonyUtil.getMcc(context);
        String mnc = NXTelephonyUtil.getMnc(context);
        int setMcc = 0;
        int setMnc = 0;

        try {
            if (mcc != null) {
                setMcc = Integer.parseInt(mcc);
            }
            if (mnc != null) {
                setMnc = Integer.parseInt(mnc);
            }
        } catch (Exception e) {
            // A parse failure in either value resets both to 0, so a valid MCC is dropped when
            // only the MNC fails. For example, mcc "450" with an unparsable mnc sends 0 and 0.
            setMcc = 0;
            setMnc = 0;
        }

        NXToyGetPolicyRequest request = new NXToyGetPolicyRequest(setMcc, setMnc, policyType);
        // The raw result goes to the listener unchanged; getSmsEnabled casts it to
        // NXToyPolicyResult, so the request must complete with that result type.
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * Same MCC/MNC parsing as getPolicyListV1, but the request carries no policy type;
     * setAllEnabledPolicy casts its result to NXToyGetPolicyListResult.
     */
    public void getPolicyListV2(Context context, final NPListener listener) {
        String mcc = NXTelephonyUtil.getMcc(context);
        String mnc = NXTelephonyUtil.getMnc(context);
        int setMcc = 0;
        int setMnc = 0;

        try {
            if (mcc != null) {
                setMcc = Integer.parseInt(mcc);
            }
            if (mnc != null) {
                setMnc = Integer.parseInt(mnc);
            }
        } catch (Exception e) {
            setMcc = 0;
            setMnc = 0;
        }

        NXToyGetPolicyListRequest request = new NXToyGetPolicyListRequest(setMcc, setMnc);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * validate policy
     *
     * @param policyCode related code with policy item
     * @param data       data
     * @param listener   listener
     */
    public void validatePolicy(int policyCode, Map<String, Object> data, final NPListener listener) {
        // Posts the policy code and data map as given. The listener gets the raw result, which
        // getSmsEnabled casts to NXToyValidatePolicyResult to read the returned code.
        NXToyValidatePolicyRequest request = new NXToyValidatePolicyRequest(policyCode, data);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * @param activity       activity
     * @param listener
     */
    public void showPushNSmsSetting(final Activity activity, final NPListener listener) {
        // Only push service version 1 shows the push and SMS dialog, with a null menu option. Any
        // other version gets UnSupportedVersionError tagged ShowPushNSMSSetting, and no UI is
        // shown.
        if (NXPPush.getPushServiceVersion() == 1) {
            NXPPush.showPushSettingDialog(activity, null, listener);
        } else {
            NXPPushErrorCode error = NXPPushErrorCode.UnSupportedVersionError;
            // The error message fills both errorText and errorDetail, and the request tag lets the
            // caller match the result to this call.
            NXToyResult npResult = new NXToyResult(error.getValue(), error.getMessage(), error.getMessage(), NXToyRequestTag.ShowPushNSMSSetting.getValue());
            if (listener != null) {
                listener.onResult(npResult);
            }
        }
    }

    /**
     * @param activity       activity
     * @param listener
     */
    public void showPushNSmsSetting(final Activity activity, String title, String pushLabelName, String smsLabelName, final NPListener listener) {
        // Same version gate as the one-argument overload, but the dialog gets a menu option built
        // from the given title and the push and SMS labels instead of null.
        if (NXPPush.getPushServiceVersion() == 1) {
            NXPPush.showPushSettingDialog(activity, new NXPPushMenuOption(title, pushLabelName, smsLabelName), listener);
        } else {
            NXPPushErrorCode error = NXPPushErrorCode.UnSupportedVersionError;
            NXToyResult npResult = new NXToyResult(error.getValue(), error.getMessage(), error.getMessage(), NXToyRequestTag.ShowPushNSMSSetting.getValue());
            if (listener != null) {
                listener.onResult(npResult);
            }
        }
    }

    /**
     * @param activity
     * @param listener
     */
    public void showPolicySettings(final Activity activity, final NPListener listener) {
        // Reverse gate of showPushNSmsSetting: versions 2 and above open the same push setting
        // dialog, and lower versions get the unsupported error tagged ShowPushMenu.
        if (NXPPush.getPushServiceVersion() >= 2) {
            NXPPush.showPushSettingDialog(activity, null, listener);
        } else {
            NXPPushErrorCode error = NXPPushErrorCode.UnSupportedVersionError;
            NXToyResult npResult = new NXToyResult(error.getValue(), error.getMessage(), error.getMessage(), NXToyRequestTag.ShowPushMenu.getValue());
            if (listener != null) {
                listener.onResult(npResult);
            }
        }
    }

    /**
     * get policy and setup setting
     *
     * @param activity       activity
     * @param agreeTermsList terms list
     * @param listener       listener
     */
    public void setAllEnabledPolicy(final Activity activity, final List<NXToyTerm> agreeTermsList, final NPListener listener) {
        // The list is always fetched with the V2 request, whatever the stored policy API version
        // is.
        getPolicyListV2(activity, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                NXLog.debug("setAllEnabledPolicy - " + result.toString());

                // errorCode 0 means the list was fetched and the steps below run; any other code
                // is passed to the listener as is.
                NXToyGetPolicyListResult listResult = (NXToyGetPolicyListResult) result;
                if (listResult.errorCode == 0) {
                    NXPPolicy pushPolicy = null;
                    NXPPolicy emailPolicy = null;
                    NXPPolicy phoneNumberPolicy = null;
                    NXPPolicy nightPushPolicy = null;
                    // When a type appears more than once, the last policy of that type wins; types
                    // not listed in the switch are ignored.
                    for (NXPPolicy policy : listResult.result.policyList) {
                        int policyType = policy.getType();
                        switch (policyType) {
                            case NXPPolicyManager.CODE_POLICY_TYPE_PHONE_NUMBER:
                                phoneNumberPolicy = policy;
                                break;
                            case NXPPolicyManager.CODE_POLICY_TYPE_EMAIL:
                                emailPolicy = policy;
                                break;
                            // Funds settlement policies are recognized but left unused here; funds
                            // settlement goes through showFundsSettlement instead.
                            case NXPPolicyManager.CODE_POLICY_TYPE_FUNDS_SETTLEMTNT:

                                break;
                            case NXPPolicyManager.CODE_POLICY_TYPE_AD_PUSH:
                                pushPolicy = policy;
                                break;
                            case NXPPolicyManager.CODE_POLICY_TYPE_NIGHT_PUSH:
                                nightPushPolicy = policy;
                                break;
                        }
                    }

                    // Push setup runs even when both push policies are null, because a null policy
                    // maps to POLICY_NONE, which counts as enabled. Its outcome never reaches the
                    // listener.
                    processSetupPolicyWithPushReceiveAgreement(activity, agreeTermsList, pushPolicy, nightPushPolicy);

                    // Email setup does not report to the listener either; its outcome shows only
                    // in logs or an agreement toast.
                    if (emailPolicy != null) {
                        processSetupPolicyWithEmailCollection(activity, agreeTermsList, emailPolicy);
                    }

                    // The phone number step is the only one that calls the listener, so the
                    // caller's callback can arrive before the push and email requests finish.
                    if (phoneNumberPolicy != null) {
                        processSetupPolicyWithPhoneNumberConllection(activity, agreeTermsList, phoneNumberPolicy, listener);
                    } else {
                        if (listener != null) {
                            // No phone number policy in the list: report plain success at once.
                            listener.onResult(new NXToyResult(0, "", ""));
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onResult(result);
                    }
                }
            }
        });
    }

    /**
     * True only for a non-null policy with non-empty agree toast text, so callers never post a
     * toast for a policy without one.
     */
    private boolean shouldDisplayToast(NXPPolicy policy) {
        if (policy != null && NXStringUtil.isNull(policy.getAgreeToast()) == false) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collapses didAgreeAllTermsFormPolicy into two outcomes. POLICY_AGREE stays; POLICY_DISAGREE
     * and POLICY_NONE (a required term missing from the agreed list) both become POLICY_DISAGREE.
     * A null policy returns POLICY_NONE, which callers treat as enabled. For example, a policy
     * requiring terms 10 and 11 with only 10 in the list gives POLICY_NONE inside and
     * POLICY_DISAGREE here.
     */
    private int getPushPolicyStatus(List<NXToyTerm> agreeTermsList, NXPPolicy pushPolicy) {
        int pushPolicyStatus = POLICY_NONE;

        if (pushPolicy != null) {
            int termsAgreeStatus = didAgreeAllTermsFormPolicy(agreeTermsList, pushPolicy.getTermsList());
            switch (termsAgreeStatus) {
                case NXPPolicyManager.POLICY_AGREE:
                    pushPolicyStatus = NXPPolicyManager.POLICY_AGREE;
                    break;
                default:
                    pushPolicyStatus = NXPPolicyManager.POLICY_DISAGREE;
                    break;
            }
            NXLog.debug("push policy status : " + pushPolicyStatus);
        }

        return pushPolicyStatus;
    }

    /**
     * Turns the ad and night push term agreements into push policies. Only POLICY_DISAGREE turns a
     * channel off, so a policy absent from the list leaves its channel on. Push version 1 writes
     * the policies at once. Other versions first read the current push policy and write only when
     * the user is not yet registered, so an existing push setting is kept.
     */
    private void processSetupPolicyWithPushReceiveAgreement(final Activity activity, final List<NXToyTerm> agreeTermsList, final NXPPolicy pushPolicy, final NXPPolicy nightPushPolicy) {
        final int pushPolicyStatus = getPushPolicyStatus(agreeTermsList, pushPolicy);
        final int nightPushPolicyStatus = getPushPolicyStatus(agreeTermsList, nightPushPolicy);
        final boolean isAdPushStatus;
        // POLICY_AGREE and POLICY_NONE both give true here; only an explicit disagreement turns ad
        // push off.
        if (pushPolicyStatus == NXPPolicyManager.POLICY_DISAGREE) {
            isAdPushStatus = false;
        } else {
            isAdPushStatus = true;
        }

        final boolean isNightPushStatus;
        if (nightPushPolicyStatus == NXPPolicyManager.POLICY_DISAGREE) {
            isNightPushStatus = false;
        } else {
            isNightPushStatus = true;
        }

        // Shared by the setup branches and the completion listener. The listener reads it after
        // setPolicy completes to decide which toasts to show, so it must hold the values that were
        // sent.
        final NXPPushPolicies pushPolicies = new NXPPushPolicies();

        final NPListener setPushPolicyListener = new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                if (result.errorCode == 0) {
                    // A toast needs both toast text on the policy and the matching channel enabled
                    // in the policies that were sent; a failed set shows no toast.
                    if (shouldDisplayToast(pushPolicy) && pushPolicies.getAdPolicy().isEnabled()) {
                        showAgreementToast(activity, pushPolicy.getAgreeToast());
                    }

                    if (shouldDisplayToast(nightPushPolicy) && pushPolicies.getNightPolicy().isEnabled()) {
                        showAgreementToast(activity, nightPushPolicy.getAgreeToast());
                    }
                }
            }
        };

        if (NXPPush.getPushServiceVersion() == 1) {
            pushPolicies.setEnableAdPolicy(isAdPushStatus);
            pushPolicies.setEnableNightPolicy(isNightPushStatus);
            NXPPush.setPolicy(activity, pushPolicies, setPushPolicyListener);
        } else {
            // Any result other than NotRegisteredNpsn, including success, leaves the push setting
            // untouched and triggers nothing further.
            NXPPush.getPolicy(activity, new NPListener() {
                @Override
                public void onResult(NXToyResult result) {
                    if (result.errorCode == NXPPushErrorCode.NotRegisteredNpsn.getValue()) {
                        boolean isEnabledAdPolicyInNewUser = isAdPushStatus;
                        boolean isEnabledNightPolicyInNewUser = isNightPushStatus;

                        // In Korea a missing night push policy turns night push off for new users
                        // instead of defaulting on. For example, in Korea with ad push agreed and
                        // no night policy, the result is ad on and night off.
                        if (NXToyLocaleManager.getInstance().getCountry() == NXLocale.COUNTRY.Korea) {
                            if (nightPushPolicyStatus == NXPPolicyManager.POLICY_NONE) {
                                isEnabledNightPolicyInNewUser = false;
                            }
                        }

                        pushPolicies.setEnableAdPolicy(isEnabledAdPolicyInNewUser);
                        pushPolicies.setEnableNightPolicy(isEnabledNightPolicyInNewUser);
                        // Night push cannot stay on with ad push off; setPushPolicy applies the
                        // same rule again before sending.
                        if (!pushPolicies.getAdPolicy().isEnabled()) {
                            pushPolicies.setEnableNightPolicy(false);
                        }
                        NXLog.debug("Push setting info : " + pushPolicies.toString());
                        // Goes through setPushPolicy rather than NXPPush.setPolicy, so its version
                        // check and night push rule also apply.
                        setPushPolicy(activity, pushPolicies, setPushPolicyListener);
                    }
                }
            });
        }
    }

    /**
     * Syncs email collection with the terms for the session's email ID. Without a session or email
     * ID it only logs. If the terms are not fully agreed (disagree or missing), the email policy
     * is deleted. If they are agreed and the server status is POLICY_NONE, the email is put and a
     * toast may follow; any other status is left as is.
     */
    private void processSetupPolicyWithEmailCollection(final Activity activity, List<NXToyTerm> agreeTermsList, final NXPPolicy emailPolicy) {
        final NXToySession session = NXToySessionManager.getInstance().getSession();
        // A null session or an empty email ID means there is nothing to collect or delete, so this
        // step only logs.
        if (session == null) {
            NXLog.debug("Email collection status : session is null");
        } else if (NXStringUtil.isNull(session.getEmailId())) {
            NXLog.debug("Email collection status : email is null");
        } else {
            int termsAgreeStatus = didAgreeAllTermsFormPolicy(agreeTermsList, emailPolicy.getTermsList());
            // POLICY_NONE from the terms check also leads to deletion, not only POLICY_DISAGREE.
            if (termsAgreeStatus != NXPPolicyManager.POLICY_AGREE) {
                NXLog.debug("Email collection status : delete emailID : " + session.getEmailId());
                // A null listener makes the delete callback only log, and its result is not used.
                deleteEmailPolicy(session.getEmailId(), null);
            } else {
                // A non-zero server status means the email is already recorded one way or the
                // other, so no request is made.
                if (emailPolicy.getStatus() != NXPPolicyManager.POLICY_NONE) {
                    NXLog.debug("Email collection status : " + emailPolicy.getStatus());
                } else {
                    // The toast is shown only when the put returns errorCode 0 and the policy has
                    // toast text.
                    NXPPolicyManager.getInstance().putEmailPolicy(session.getEmailId(), new NPListener() {
                        @Override
                        public void onResult(NXToyResult result) {
                            NXLog.debug("Email collection status : success emailID : " + session.getEmailId());
                            if (result.errorCode == 0 && shouldDisplayToast(emailPolicy)) {
                                showAgreementToast(activity, emailPolicy.getAgreeToast());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Phone number counterpart of the email step, but here every branch reports to the listener.
     * Without full agreement, it deletes the stored number only when READ_PHONE_STATE is granted,
     * because the number to delete is read from the device. With agreement and server status
     * POLICY_NONE, it runs the dialog-and-permission collection flow. Otherwise it reports
     * success.
     */
    private void processSetupPolicyWithPhoneNumberConllection(final Activity activity, List<NXToyTerm> agreeTermsList, final NXPPolicy phoneNumberPolicy, final NPListener listener) {
        // Default success result for the branches that make no request.
        NXToyResult result = new NXToyResult(0, "", "");
        int termsAgreeStatus = didAgreeAllTermsFormPolicy(agreeTermsList, phoneNumberPolicy.getTermsList());
        if (termsAgreeStatus != NXPPolicyManager.POLICY_AGREE) {
            boolean isUsedPermission = NXRuntimePermissionManager.getInstance().checkGrantedPermission(activity, "android.permission.READ_PHONE_STATE");
            // Without the permission no number can be read, so deletion is skipped and success is
            // reported.
            if (isUsedPermission == false) {
                NXLog.debug("Phone number collection status : not used permission : " + isUsedPermission);
                if (listener != null) {
                    listener.onResult(result);
                }
            } else {
                // phone number delete state
                deletePhoneNumberPolicy(NXTelephonyUtil.getPhoneNumber(activity), new NPListener() {
                    // The delete result, not a plain success, goes to the listener.
                    @Override
                    public void onResult(NXToyResult result) {
                        NXLog.debug("Phone number collection status : delete phone number : " + NXTelephonyUtil.getPhoneNumber(activity));
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    }
                });
            }
        } else {
            // A non-zero server status means the number is already handled, so nothing is
            // requested.
            if (phoneNumberPolicy.getStatus() != NXPPolicyManager.POLICY_NONE) {
                NXLog.debug("Phone number collection status : " + phoneNumberPolicy.getStatus());
                if (listener != null) {
                    listener.onResult(result);
                }
            } else {
                // phone number collection
                processPhoneNumberCollectionFromTerms(activity, new NPListener() {
                    // The collection result is forwarded to the listener, and a toast shows only
                    // on errorCode 0 when the policy has toast text.
                    @Override
                    public void onResult(NXToyResult result) {
                        NXLog.debug("Phone number collection status : success");
                        if (result.errorCode == 0 && shouldDisplayToast(phoneNumberPolicy)) {
                            showAgreementToast(activity, phoneNumberPolicy.getAgreeToast());
                        }
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    }
                });
            }
        }
    }

    /**
     * True only when policyTerms is non-empty, agreeTerms is non-empty, and every policy term ID
     * is a key of agreeTerms; a null or empty argument gives false. For example, agreed IDs {1, 2,
     * 3} with policy IDs {2, 3} give true, and policy IDs {2, 4} return false at ID 4.
     */
    private boolean containAllTermsFromPolicy(HashMap<Integer, NXToyTerm> agreeTerms, List<NXToyTerm> policyTerms) {
        boolean result = false;

        if (policyTerms != null && !policyTerms.isEmpty()) {
            if (agreeTerms != null && !agreeTerms.isEmpty()) {
                for (NXToyTerm term : policyTerms) {
                    int termID = term.termID;
                    // Returns at the first missing ID without checking the rest.
                    if (agreeTerms.containsKey(termID) == false) {
                        return false;
                    }
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * checked terms at policy handler
     *
     * @param agreeTermsList             agree terms list
     * @param policyHandlerRequireTerms required terms list from policy handler
     * @return POLICY_AGREE if no terms are required or all required terms are agreed, POLICY_NONE if a required term is missing from the list, POLICY_DISAGREE if any required term is not agreed
     */
    public int didAgreeAllTermsFormPolicy(List<NXToyTerm> agreeTermsList, List<NXToyTerm> policyHandlerRequireTerms) {
        // Starts at POLICY_AGREE, so a policy with no required terms counts as agreed.
        int result = POLICY_AGREE;
        if (policyHandlerRequireTerms == null || policyHandlerRequireTerms.isEmpty()) {
            return result;
        }

        // Keyed by term ID. If the map is empty or lacks any required ID,
        // containAllTermsFromPolicy fails and the result is POLICY_NONE.
        HashMap<Integer, NXToyTerm> agreeTerms = NXPTermsManager.getInstance().termsListToTermsMap(agreeTermsList);
        if (containAllTermsFromPolicy(agreeTerms, policyHandlerRequireTerms)) {
            for (NXToyTerm term : policyHandlerRequireTerms) {
                // The lookup cannot miss here, because every ID was checked above. isAgree must
                // equal 1, so any other value, for example 0, gives POLICY_DISAGREE at the first
                // such term.
                int agreeStatus = agreeTerms.get(term.termID).isAgree;
                if (agreeStatus != 1) {
                    result = POLICY_DISAGREE;
                    break;
                }
            }
        } else {
            result = POLICY_NONE;
        }

        return result;
    }

    /**
     * show agreement toast
     *
     * @param context
     * @param message
     */
    public void showAgreementToast(final Context context, final String message) {
        // Placeholders are replaced only when text is present. For example, "{%GAMENAME} on
        // {%DATE}" becomes the service title followed by today's date in yyyy-MM-dd.
        String toastMessage = message;
        if (NXStringUtil.isNotNull(toastMessage)) {
            String gameName = NXToyCommonPreferenceController.getInstance().getServiceTitle();
            String currentDate = NXDateUtil.getCurrentTimeFormat(DATE_FORMAT);
            toastMessage = toastMessage.replace("{%GAMENAME}", gameName);
            toastMessage = toastMessage.replace("{%DATE}", currentDate);
        }

        // The toast is posted to the main looper, so this method can be called from any thread,
        // including network callbacks.
        final String agreementToastMessage = toastMessage;

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, agreementToastMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Personal information consignment state
     *
     * @param optionalTermsAgree 1 if the optional terms were agreed
     * @param listener           listener
     */
    public void setPersonalInformationConsingenmentState(final Activity activity, final int optionalTermsAgree, final NPListener listener) {
        // Records the optional terms choice with a put validate request for the phone collection
        // code. When the device reports an MCC or MNC and the terms were agreed (1), it then runs
        // the phone number collection flow; otherwise the validate result is returned as is.
        Map<String, Object> data = new HashMap<String, Object>();
        // The phone is sent empty; the number is collected afterwards by
        // processPhoneNumberCollectionFromTerms.
        data.put(CODE_VALIDATE_POLICY_DATA_PHONE, "");
        data.put(CODE_VALIDATE_POLICY_DATA_METHOD, CODE_VALIDATE_POLICY_DATA_METHOD_PUT);
        data.put(CODE_VALIDATE_POLICY_DATA_IS_TERMS_AGREE, optionalTermsAgree);

        validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, data, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                String mnc = NXTelephonyUtil.getMnc(activity);
                String mcc = NXTelephonyUtil.getMcc(activity);

                // Collection is skipped only when both MCC and MNC are empty; a device that
                // reports just one of them still proceeds. The validate errorCode plays no part in
                // this choice.
                if (NXStringUtil.isNull(mnc) && NXStringUtil.isNull(mcc)) {
                    if (listener != null) {
                        listener.onResult(result);
                    }
                } else {
                    if (optionalTermsAgree == 1) {
                        processPhoneNumberCollectionFromTerms(activity, listener);
                    } else {
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    }
                }
            }
        });
    }

    /**
     * Show permission confirmation dialog for phone number collection
     *
     * @param activity
     * @param listener
     */
    public void showPhonePermissionConfirmationDialog(final Activity activity, final NPListener listener) {
        // Built on the UI thread because callers reach it from network callbacks. The dialog is
        // not cancelable, so the confirm button is the only way out.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                // Inflated with a null parent because the builder gives the view its container.
                View alertInfoView = inflater.inflate(R.layout.phone_number_collection_alert_dialog, null);
                Button confirm = (Button) alertInfoView.findViewById(R.id.phone_number_collection_policy_confirm);

                TextView policyMsgTop = (TextView) alertInfoView.findViewById(R.id.phone_number_collection_policy_msg_top);
                TextView policyMsg = (TextView) alertInfoView.findViewById(R.id.phone_number_collection_policy_msg);
                TextView policyMsgBottom = (TextView) alertInfoView.findViewById(R.id.phone_number_collection_policy_msg_bottom);

                policyMsgTop.setText(localeManager.getString(R.string.npres_phone_number_collection_policy_msg_top));
                policyMsg.setText(localeManager.getString(R.string.npres_phone_number_collection_policy_msg));
                // Only the middle message is bold; the current typeface family is kept.
                policyMsg.setTypeface(policyMsg.getTypeface(), Typeface.BOLD);

                policyMsgBottom.setText(localeManager.getString(R.string.npres_phone_number_collection_policy_msg_bottom));

                confirm.setText(localeManager.getString(R.string.confirm));
                builder.setView(alertInfoView);

                // builder.show() creates and shows the dialog that the confirm button later
                // dismisses.
                builder.setCancelable(false).create();
                final AlertDialog alertDialog = builder.show();

                confirm.setOnClickListener(new NXClickListener() {
                    @Override
                    protected void onSwallowClick(View v) {
                        // The listener always gets errorCode 0 and empty texts, and it is called
                        // before the dialog is dismissed.
                        if (listener != null) {
                            listener.onResult(new NXToyResult(0, "", ""));
                        }

                        alertDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * get phone number policy
     *
     * @param listener
     */
    public void getPhoneNumberPolicy(Activity activity, String phoneNumber, NPListener listener) {
        // A new V1 or V2 implementation is built on every call from the stored policy API version,
        // so a version change takes effect on the next call.
        NXPPhoneNumberPolicy policy = createPhoneNumberPolicy();
        policy.getPolicy(activity, phoneNumber, listener);
    }

    /**
     * put phone number policy
     *
     * @param listener
     */
    public void putPhoneNumberPolicy(String phoneNumber, NPListener listener) {
        // Same per-call implementation choice as getPhoneNumberPolicy; the listener gets whatever
        // the implementation reports.
        NXPPhoneNumberPolicy policy = createPhoneNumberPolicy();
        policy.putPolicy(phoneNumber, listener);
    }

    /**
     * delete phone number policy
     *
     * @param listener
     */
    public void deletePhoneNumberPolicy(String phoneNumber, NPListener listener) {
        // Also reached from the collection flow with an empty number when permission is denied.
        NXPPhoneNumberPolicy policy = createPhoneNumberPolicy();
        policy.deletePolicy(phoneNumber, listener);
    }

    /**
     * Collection flow after terms agreement: a confirmation dialog, then the READ_PHONE_STATE
     * request, then a put of the number that was read, or a delete when permission is denied. A
     * stored flag per npsn records when no number could be found.
     */
    private void processPhoneNumberCollectionFromTerms(final Activity activity, final NPListener npListener) {
        // Requires a current session; its npsn keys the has-phone-number flag read and written
        // below.
        final long npsn = NXToySessionManager.getInstance().getSession().getNpsn();

        final NPListener permissionListener = new NPListener() {
            @Override
            public void onResult(final NXToyResult result) {
                NXLog.debug("collectPhoneNumber Result : " + result.toString());

                NPListener deleteListener = new NPListener() {
                    @Override
                    public void onResult(NXToyResult result) {
                        if (npListener != null) {
                            // After a denial the delete result is not used, and the caller always
                            // gets PERMISSION_DENIED.
                            npListener.onResult(new NXToyResult(NXToyErrorCode.PERMISSION_DENIED.getCode(), "", ""));
                        }
                    }
                };

                if (result.errorCode == NXToyErrorCode.PERMISSION_DENIED.getCode()) {
                    // A denial clears the stored number, with an empty phone argument.
                    NXPPolicyManager.getInstance().deletePhoneNumberPolicy("", deleteListener);
                } else {
                    // Any result other than a denial is treated as a phone number result;
                    // setPhoneNumberPolicyFromTerms builds both its success and
                    // FAILED_GET_PHONE_NUMBER results as NXToyPhoneNumberResult.
                    String phoneNumber = ((NXToyPhoneNumberResult) result).result.phoneNumber;
                    if (NXStringUtil.isNull(phoneNumber)) {
                        NXLog.debug("Not found phone number. errorText : " + result.errorText);
                        // Records for this npsn that no number exists; a later call reads the flag
                        // back before deciding to show the dialog.
                        NXToyCommonPreferenceController.getInstance().setHasPhoneNumberFlag(npsn, false);
                        if (npListener != null) {
                            npListener.onResult(new NXToyResult(NXToyErrorCode.FAILED_GET_PHONE_NUMBER.getCode(), "", ""));
                        }

                    } else {
                        // The caller gets the put result directly, and the flag is left unchanged.
                        NXPPolicyManager.getInstance().putPhoneNumberPolicy(phoneNumber, npListener);
                    }
                }
            }
        };

        boolean isUsedPermission = NXRuntimePermissionManager.getInstance().checkGrantedPermission(activity, "android.permission.READ_PHONE_STATE");
        boolean isExistPhoneNumber = NXToyCommonPreferenceController.getInstance().getHasPhoneNumberFlag(npsn);
        // The number is read only when permission is already granted; otherwise the string is
        // empty and does not affect the check below.
        String phoneNumber = isUsedPermission == true ? NXTelephonyUtil.getPhoneNumber(activity) : "";

        // Permission is granted but no phone number can be read
        if (isExistPhoneNumber == false && isUsedPermission == true && NXStringUtil.isNull(phoneNumber)) {
            // For example, with the flag false, permission granted and an empty number, the call
            // fails at once without a dialog. With permission not yet granted, the dialog and
            // request always run.
            if (npListener != null) {
                npListener.onResult(new NXToyResult(NXToyErrorCode.FAILED_GET_PHONE_NUMBER.getCode(), "", ""));
            }
        } else {
            showPhonePermissionConfirmationDialog(activity, new NPListener() {
                @Override
                public void onResult(NXToyResult result) {
                    // Confirming the dialog always continues to the permission request; the dialog
                    // result itself is not checked.
                    setPhoneNumberPolicyFromTerms(activity, permissionListener);
                }
            });
        }

    }

    /**
     * setting phone number policy from terms
     *
     * @param activity
     * @param listener
     */
    public void setPhoneNumberPolicyFromTerms(final Activity activity, final NPListener listener) {
        // Requests READ_PHONE_STATE without an explanation screen and reports a phone number
        // result. On denial it shows the permission alert, and PERMISSION_DENIED is reported only
        // when that alert's button is clicked.
        final String[] permissions = new String[]{"android.permission.READ_PHONE_STATE"};
        final NXRuntimePermissionManager permissionManager = NXRuntimePermissionManager.getInstance();
        final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

        final DialogInterface.OnClickListener permissionAlertDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Error text and detail both use the localized permission denied message.
                NXToyResult phoneResult = new NXToyResult();
                phoneResult.errorCode = NXToyErrorCode.PERMISSION_DENIED.getCode();
                phoneResult.errorText = localeManager.getString(R.string.npres_runtime_permission_denied_msg);
                phoneResult.errorDetail = localeManager.getString(R.string.npres_runtime_permission_denied_msg);

                NXLog.debug(phoneResult.toString());

                if (listener != null) {
                    listener.onResult(phoneResult);
                }
            }
        };

        // 100001 is the request code the permission manager keys this listener by; the push
        // setting dialogs pass the same code.
        permissionManager.requestPermissionsWithoutExplanation(activity, permissions, 100001, new NXRuntimePermissionListener() {
            @Override
            public void onResult(int requestCode, String[] permissionNames, int[] grantResults) {
                // Any grant result other than PERMISSION_DENIED counts as granted, while an empty
                // grantResults array goes to the denial alert.
                if (grantResults.length >= 1 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    String phoneNumber = NXTelephonyUtil.getPhoneNumber(activity);
                    NXToyPhoneNumberResult phoneResult = new NXToyPhoneNumberResult(0, "success", "");
                    phoneResult.result.phoneNumber = phoneNumber;

                    // Permission granted but no readable number reports FAILED_GET_PHONE_NUMBER
                    // with the text "Not found phone number".
                    if (NXStringUtil.isNull(phoneNumber)) {
                        if (listener != null) {
                            listener.onResult(new NXToyPhoneNumberResult(NXToyErrorCode.FAILED_GET_PHONE_NUMBER.getCode(), "Not found phone number", ""));
                        }
                    } else {
                        if (listener != null) {
                            listener.onResult(phoneResult);
                        }
                    }
                } else {
                    // The listener is called only from the alert's click handler, so nothing is
                    // reported while the alert stays open.
                    permissionManager.showPermissionAlert(activity, localeManager.getString(R.string.npres_runtime_permission_message_after), permissionAlertDialogClickListener);
                }
            }
        });
    }

    /**
     * get enabled sms push
     *
     * @param activity
     * @param npListener
     */
    public void getSmsEnabled(final Activity activity, final NPListener npListener) {
        // The result starts as not enabled, with errorCode 0 and tag GetSmsEnabled. Each step
        // updates it in place, so the tag survives on every path.
        final NXToyGetSmsEnabledResult getSmsEnabledResult = new NXToyGetSmsEnabledResult(0, "", "");
        getSmsEnabledResult.requestTag = NXToyRequestTag.GetSmsEnabled.getValue();
        getSmsEnabledResult.result.isEnable = false;

        final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

        // Outside Korea, SMS is reported as disabled with success, and no request is made.
        if (localeManager.getCountry() != NXLocale.COUNTRY.Korea) {
            if (npListener != null) {
                npListener.onResult(getSmsEnabledResult);
            }
        } else {
            // Without READ_PHONE_STATE the number cannot be read, so PERMISSION_DENIED is reported
            // with the common denied message.
            if (NXRuntimePermissionManager.getInstance().checkGrantedPermission(activity, "android.permission.READ_PHONE_STATE") == false) {
                if (npListener != null) {
                    getSmsEnabledResult.errorCode = NXToyErrorCode.PERMISSION_DENIED.getCode();
                    getSmsEnabledResult.errorText = localeManager.getString(R.string.npres_runtime_permission_denied_common_msg);
                    npListener.onResult(getSmsEnabledResult);
                }
            } else {
                // The V1 terms list is used here, whatever the stored policy API version is.
                NXPPolicyManager.getInstance().getPolicyListV1(activity, NXPPolicyManager.TYPE_POLICY_TERMS, new NPListener() {
                    @Override
                    public void onResult(NXToyResult result) {
                        // The list errors are copied first, so a failed list request reports its
                        // own error with isEnable false.
                        getSmsEnabledResult.errorCode = result.errorCode;
                        getSmsEnabledResult.errorText = result.errorText;
                        getSmsEnabledResult.errorDetail = result.errorDetail;

                        boolean isSmsAgree = false;
                        List<NXToyPolicy> policies = ((NXToyPolicyResult) result).result.policy;
                        if (result.errorCode == 0 && policies != null) {
                            for (NXToyPolicy policy : policies) {
                                // SMS counts as agreed when any policy has the phone collection
                                // code and isTermsAgree equal to 1.
                                if (policy.code == NXPPolicyManager.CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER && policy.isTermsAgree == 1) {
                                    isSmsAgree = true;
                                    break;
                                }
                            }
                        }

                        if (isSmsAgree) {
                            HashMap<String, Object> dataValue = new HashMap<String, Object>();
                            // The device number is sent with method get so the server can check it
                            // against the stored one.
                            dataValue.put(CODE_VALIDATE_POLICY_DATA_PHONE, NXTelephonyUtil.getPhoneNumber(activity));
                            dataValue.put(CODE_VALIDATE_POLICY_DATA_METHOD, CODE_VALIDATE_POLICY_DATA_METHOD_GET);

                            NXPPolicyManager.getInstance().validatePolicy(NXPPolicyManager.CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, dataValue, new NPListener() {
                                @Override
                                public void onResult(NXToyResult result) {
                                    getSmsEnabledResult.errorCode = result.errorCode;
                                    getSmsEnabledResult.errorText = result.errorText;
                                    getSmsEnabledResult.errorDetail = result.errorDetail;
                                    if (result.errorCode == 0) {
                                        int code = ((NXToyValidatePolicyResult) result).result.code;
                                        // Only CODE_POLICY_NONE_TARGET_USER turns isEnable on; any
                                        // other code leaves it false with errorCode 0.
                                        if (code == NXPPolicyManager.CODE_POLICY_NONE_TARGET_USER) {
                                            getSmsEnabledResult.result.isEnable = true;
                                        }
                                    }
                                    if (npListener != null) {
                                        npListener.onResult(getSmsEnabledResult);
                                    }
                                }
                            });
                        } else {
                            if (npListener != null) {
                                npListener.onResult(getSmsEnabledResult);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Version 1 picks ImplV1; any other value, including 0, picks ImplV2.
     */
    private NXPPhoneNumberPolicy createPhoneNumberPolicy() {
        NXPPhoneNumberPolicy policy = null;
        int version = getPolicyVersion();
        if (version == 1) {
            policy = new NXPPhoneNumberPolicyImplV1();
        } else {
            policy = new NXPPhoneNumberPolicyImplV2();
        }

        return policy;
    }

    /**
     * get email policy
     *
     * @param listener
     */
    public void getEmailPolicy(final NPListener listener) {
        // The email calls share one shape: post the request, retag the typed result, and replace
        // its policy with a new NXPPolicy of the email type before returning it.
        NXLog.debug("EmailPolicy V2(Get)");

        NXToyGetEmailPolicyRequest request = new NXToyGetEmailPolicyRequest();

        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                // With no listener the result is only logged; the cast and retagging are skipped.
                if (listener == null) {
                    NXLog.debug("EmailPolicy V2(Get) : listener is null");
                } else {
                    NXToyEmailPolicyResult policyResult = (NXToyEmailPolicyResult) result;
                    policyResult.requestTag = NXToyRequestTag.GetEmailPolicy.getValue();

                    // converting model
                    policyResult.result.policy = new NXPPolicy();
                    // Any policy from the response is replaced by a new NXPPolicy that carries the
                    // email type.
                    policyResult.result.policy.setType(NXPPolicyManager.CODE_POLICY_TYPE_EMAIL);

                    NXLog.debug("EmailPolicy V2(Get) : return result - " + result.toString());
                    listener.onResult(policyResult);
                }
            }
        });
    }

    /**
     * put email policy
     *
     * @param emailID  emailID
     * @param listener listener
     */
    public void putEmailPolicy(String emailID, final NPListener listener) {
        NXLog.debug("EmailPolicy V2(Put)");

        NXToyPutEmailPolicyRequest request = new NXToyPutEmailPolicyRequest(emailID);

        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (listener == null) {
                    NXLog.debug("EmailPolicy V2(Put) : listener is null");
                } else {
                    NXToyEmailPolicyResult policyResult = (NXToyEmailPolicyResult) result;
                    // The PutEmailPolicy tag lets the caller tell this result from the get and
                    // delete results.
                    policyResult.requestTag = NXToyRequestTag.PutEmailPolicy.getValue();

                    // converting model
                    policyResult.result.policy = new NXPPolicy();
                    policyResult.result.policy.setType(NXPPolicyManager.CODE_POLICY_TYPE_EMAIL);

                    NXLog.debug("EmailPolicy V2(Put) : return result - " + result.toString());
                    listener.onResult(policyResult);
                }
            }
        });
    }

    /**
     * delete email policy
     *
     * @param emailID  emailID
     * @param listener listener
     */
    public void deleteEmailPolicy(String emailID, final NPListener listener) {
        NXLog.debug("EmailPolicy V2(Delete)");

        NXToyDeleteEmailPolicyRequest request = new NXToyDeleteEmailPolicyRequest(emailID);

        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (listener == null) {
                    NXLog.debug("EmailPolicy V2(Delete) : listener is null");
                } else {
                    NXToyEmailPolicyResult policyResult = (NXToyEmailPolicyResult) result;
                    // The same conversion as get and put, tagged DeleteEmailPolicy.
                    policyResult.requestTag = NXToyRequestTag.DeleteEmailPolicy.getValue();

                    // converting model
                    policyResult.result.policy = new NXPPolicy();
                    policyResult.result.policy.setType(NXPPolicyManager.CODE_POLICY_TYPE_EMAIL);

                    NXLog.debug("EmailPolicy V2(Delete) : return result - " + result.toString());
                    listener.onResult(policyResult);
                }
            }
        });
    }

    /**
     * Showing a dialog asking for consent to a settlement
     * @param activity
     * @param itemName purchased item name
     * @param itemPrice purchased item price
     * @param listener result listener
     */
    public void showFundsSettlement(final Activity activity, final String itemName, final String itemPrice, final NPListener listener) {
        NXLog.debug("showSettlementFund  itemName:" + itemName + "  itemPrice:" + itemPrice);
        // Wraps the caller's listener; under policy API version 2 the tag is rewritten to
        // GetPolicyList before forwarding.
        final NPListener resultListener = new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                if(listener != null) {
                    if (getPolicyVersion() == 2) {
                        result.requestTag = NXToyRequestTag.GetPolicyList.getValue();
                    }

                    listener.onResult(result);
                }
            }
        };

        NPListener policyListener = new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                // On error the caller gets a new default NXToyResult that carries only the request
                // tag, not the error code or text.
                if (result.errorCode != 0) {
                    NXLog.debug("Method Name : showFundsSettlement : error result : " + result.toString());
                    NXToyResult rtnResult = new NXToyResult();
                    rtnResult.requestTag = result.requestTag;
                    if (listener != null) {
                        listener.onResult(rtnResult);
                    }
                } else {
                    NXToyFundsSettlementPolicyResult fundsSettlementPolicyResult = (NXToyFundsSettlementPolicyResult) result;
                    // A successful result without a policy is forwarded unchanged, and no dialog
                    // is shown.
                    if(fundsSettlementPolicyResult.result.policy == null) {
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    } else {
                        NXPPolicy policy = fundsSettlementPolicyResult.result.policy;
                        if(policy.getStatus() == NXPPolicyManager.POLICY_DISAGREE){
                            //정산 동의가 되지 않은경우
                            NPSettlementFundDialog npSettlementFundDialog = NPSettlementFundDialog.newInsatnce(activity, itemName, itemPrice);
                            // The dialog gets the policy's terms and reports through
                            // resultListener, so the version 2 retagging applies to its result.
                            npSettlementFundDialog.setResultListener(resultListener);
                            npSettlementFundDialog.setPolicyTerms(policy.getTermsList());
                            npSettlementFundDialog.showDialog(activity, "NPSettlementFundDialog");
                        } else if(policy.getStatus() == NXPPolicyManager.POLICY_AGREE){
                            //정산 동의가 되었지만 아이템 구입 의사를 다시한번 물어 보야야되는 경우
                            NPSettlementFundItemConfirmDialog npSettlementFundItemConfirmDialog = NPSettlementFundItemConfirmDialog.newInstance(activity, itemName, itemPrice);
                            // Success and cancel both go to the same wrapped listener; the caller
                            // tells them apart by the result.
                            npSettlementFundItemConfirmDialog.setResultListener(new NPSettlementFundItemConfirmDialog.NPSettlementFundItemConfirmListener()
                            {
                                @Override
                                public void onSuccess(NXToyResult result) {
                                    if(resultListener != null) {
                                        resultListener.onResult(result);
                                    }
                                }

                                @Override
                                public void onCancel(NXToyResult result) {
                                    if(resultListener != null) {
                                        resultListener.onResult(result);
                                    }
                                }
                            });
                            npSettlementFundItemConfirmDialog.setPolicyTerms(policy.getTermsList());
                            npSettlementFundItemConfirmDialog.showDialog(activity, "NPSettlementFundItemConfirmDialog");
                        } else {
                            // Any other status, for example POLICY_NONE, ends with a default
                            // result carrying only the request tag, and no dialog is shown.
                            NXToyResult rtnResult = new NXToyResult();
                            rtnResult.requestTag = result.requestTag;

                            if (listener != null) {
                                listener.onResult(rtnResult);
                            }
                        }
                    }
                }
            }
        };

        // The implementation is chosen by policy API version at call time; its getPolicy result
        // drives the dialogs above.
        NXPFundsSettlementPolicy nxpFundsSettlementPolicy = createFundsSettlementPolicy();
        nxpFundsSettlementPolicy.getPolicy(activity, policyListener);
    }

    /**
     * put funds settlement policy
     * @param context
     * @param deviceModel
     * @param listener
     */
    public void putFundsSettlementPolicy(Context context, String deviceModel, final NPListener listener) {
        // Forwards the implementation's result unchanged; unlike showFundsSettlement, no retagging
        // happens here.
        NXPFundsSettlementPolicy nxpFundsSettlementPolicy = createFundsSettlementPolicy();
        nxpFundsSettlementPolicy.putPolicy(context, deviceModel, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                if(listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    private NXPFundsSettlementPolicy createFundsSettlementPolicy() {
        NXPFundsSettlementPolicy policy = null;
        int version = getPolicyVersion();
        if (version == 1) {
            policy = new NXPFundsSettlementPolicyImplV1();
        } else {
            policy = new NXPFundsSettlementPolicyImplV2();
        }
        return policy;
    }

    /**
     * set push policy
     *
     * @param context
     * @param didAgreeAdPushTerms   ad push terms
     * @param didAgreeNightPushTerms   night push terms
     * @param listener listener
     */
    public void setPushPolicyFromTerms(final Context context, boolean didAgreeAdPushTerms, boolean didAgreeNightPushTerms, final NPListener listener) {
        // Push version 1 uses makeV1PushPolicies, which sets only the ad channel; any other
        // version uses makeV2PushPolicies. The policies go straight to NXPPush.setPolicy without
        // the checks in setPushPolicy.
        NXPPushPolicies pushPolicies = null;
        int version = NXPPush.getPushServiceVersion();
        if (version == 1) {
            pushPolicies = makeV1PushPolicies(didAgreeAdPushTerms);
        } else {
            pushPolicies = makeV2PushPolicies(didAgreeAdPushTerms, didAgreeNightPushTerms);
        }

        NXPPush.setPolicy(context, pushPolicies, listener);
    }

    /**
     * setDefaultPush policy
     * @param applicationContext
     */
    public void setDefaultPushPolicyIfNotRegistered(final Context applicationContext, final NPListener listener) {
        // Version 1 has nothing to register and reports a default result at once.
        if (NXPPush.getPushServiceVersion() == 1) {
            if (listener != null) {
                listener.onResult(new NXToyResult());
            }
        } else {
            NXPPush.getPolicy(applicationContext, new NPListener() {
                @Override
                public void onResult(NXToyResult result) {
                    NXPPushLog.d("getPushPolicyResult: " + result);
                    // Every path, including a failed setPolicy, ends with a default NXToyResult,
                    // so the caller learns only that the step finished.
                    if(result.errorCode == 0) {
                        if (listener != null) {
                            listener.onResult(new NXToyResult());
                        }
                    } else if(result.errorCode == NXPPushErrorCode.NotRegisteredNpsn.getValue()) {
                        // An unregistered user gets both ad and night push turned on.
                        NXPPushPolicies pushPolicies = new NXPPushPolicies();
                        pushPolicies.setEnableAdPolicy(true);
                        pushPolicies.setEnableNightPolicy(true);
                        NXPPush.setPolicy(applicationContext, pushPolicies, new NPListener() {
                            @Override
                            public void onResult(NXToyResult result) {
                                if (listener != null) {
                                    listener.onResult(new NXToyResult());
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onResult(new NXToyResult());
                        }
                    }
                }
            });
        }
    }

    /**
     * get push policy
     * @param context
     * @param listener
     */
    public void getPushPolicy(final Context context, final NPListener listener) {
        // Checks run in order: a not-logged-in session returns 5001, push versions below 2 return
        // UnSupportedVersionError, and otherwise the policy is read from the push module. Each
        // early result carries the GetPushPolicy tag.
        if(NXToySessionManager.getInstance().getSession().getType() == NXToyLoginType.LoginTypeNotLogined.getValue()) {
            NXToyResult result = new NXToyGetPushPolicyResult(5001, "not logged in user", "not logged in user");
            result.requestTag = NXToyRequestTag.GetPushPolicy.getValue();
            if (listener != null) {
                listener.onResult(result);
            }
        } else if (NXPPush.getPushServiceVersion() < 2) {
            NXPPushErrorCode error = NXPPushErrorCode.UnSupportedVersionError;
            NXToyResult result = new NXToyGetPushPolicyResult(error.getValue(), error.getMessage(), error.getMessage());
            result.requestTag = NXToyRequestTag.GetPushPolicy.getValue();
            if (listener != null) {
                listener.onResult(result);
            }
        } else {
            NXPPush.getPolicy(context, new NPListener() {
                @Override
                public void onResult(NXToyResult result) {
                    // An unregistered user is reported as success with both channels off. The
                    // error result is rewritten in place rather than replaced, so its tag and
                    // other fields are kept.
                    if (result.errorCode == NXPPushErrorCode.NotRegisteredNpsn.getValue()) {
                        NXToyGetPushPolicyResult npToyGetPushPolicyResult = (NXToyGetPushPolicyResult)result;
                        npToyGetPushPolicyResult.errorCode = 0;
                        npToyGetPushPolicyResult.errorText = "";
                        npToyGetPushPolicyResult.errorDetail = "";
                        NXPPushPolicies pushPolicies = new NXPPushPolicies();
                        pushPolicies.setEnableAdPolicy(false);
                        pushPolicies.setEnableNightPolicy(false);
                        npToyGetPushPolicyResult.result.policies = pushPolicies;
                        if (listener != null) {
                            listener.onResult(npToyGetPushPolicyResult);
                        }
                    } else if (listener != null) {
                        listener.onResult(result);
                    }
                }
            });
        }
    }

    /**
     * 푸시 수신 설정
     *
     * @param context
     * @param enable
     * @param listener
     */
    public void setPushPolicy(Context context, int enable, final NPListener listener) {
        // Works only on push version 1, where enable 1 turns ad push on and any other value turns
        // it off. Other versions get UnSupportedVersionError, tagged OnPush or OffPush by the
        // requested value.
        if (NXPPush.getPushServiceVersion() == 1) {
            boolean isEnable = (enable == 1);
            NXPPushPolicies pushPolicies = new NXPPushPolicies();
            pushPolicies.setEnableAdPolicy(isEnable);
            NXPPush.setPolicy(context, pushPolicies, listener);
        } else {
            int requestTag = 0;
            if (enable == 1) {
                requestTag = NXToyRequestTag.OnPush.getValue();
            } else {
                requestTag = NXToyRequestTag.OffPush.getValue();
            }
            NXPPushErrorCode error = NXPPushErrorCode.UnSupportedVersionError;
            NXToyResult npResult = new NXToyResult(error.getValue(), error.getMessage(), error.getMessage(), requestTag);
            if (listener != null) {
                listener.onResult(npResult);
            }
        }
    }


    /**
     * set push policies
     *
     * @param context
     * @param pushPolicies NXPPushPolicies
     * @param listener listener
     */
    public void setPushPolicy(Context context, NXPPushPolicies pushPolicies, final NPListener listener) {
        // Needs push version 2 or above; lower versions get UnSupportedVersionError tagged
        // SetPushPolicy.
        if (NXPPush.getPushServiceVersion() < 2) {
            NXPPushErrorCode error = NXPPushErrorCode.UnSupportedVersionError;
            NXToyResult npResult = new NXToyResult(error.getValue(), error.getMessage(), error.getMessage(), NXToyRequestTag.SetPushPolicy.getValue());
            if (listener != null) {
                listener.onResult(npResult);
            }
        } else {
            if (pushPolicies == null) {
                NXLog.debug("Push policies are null");
                // A null argument becomes a default NXPPushPolicies, which is then adjusted and
                // sent.
                pushPolicies = new NXPPushPolicies();
            }

            NXPPushPolicy adPushPolicy = pushPolicies.getAdPolicy();
            // Night push is forced off when the ad policy is missing or disabled, so the sent
            // policies never have night on with ad off. For example, ad off with night on is sent
            // as ad off and night off.
            if (adPushPolicy == null || (adPushPolicy != null && !adPushPolicy.isEnabled())) {
                pushPolicies.setEnableNightPolicy(false);
            }

            NXPPush.setPolicy(context, pushPolicies, listener);
        }
    }

    /**
     * make pushPolicies in cases using api v1.
     * @param didAgreeAdPushTerms
     */
    private NXPPushPolicies makeV1PushPolicies(boolean didAgreeAdPushTerms) {
        // Ad push follows the skip-push-agree option everywhere, and in Korea the ad push terms
        // must also be agreed. For example, in Korea with the option not skipped and the terms not
        // agreed, the result is false; outside Korea the terms flag is ignored. Only the ad
        // channel is set.
        boolean isEnablePushAgree = true;
        boolean isEnableOptionPushAgree = !NPOptionManager.getInstance().getOptions().isSkipPushAgree();
        if (NXToyLocaleManager.getInstance().getCountry() == NXLocale.COUNTRY.Korea) {
            isEnablePushAgree = isEnableOptionPushAgree && didAgreeAdPushTerms;
            NXLog.debug("didAgreeAdPushTerms:" + didAgreeAdPushTerms + "  optionPushAgreeEnabled:" + isEnableOptionPushAgree);
        } else {
            isEnablePushAgree = isEnableOptionPushAgree;
            NXLog.debug("optionPushAgreeEnabled:" + isEnableOptionPushAgree);
        }
        NXPPushPolicies pushPolicies = new NXPPushPolicies();
        pushPolicies.setEnableAdPolicy(isEnablePushAgree);

        return pushPolicies;
    }

    /**
     * make pushPolicies in cases using api v2.
     * @param didAgreeAdPushTerms
     * @param didAgreeNightPushTerms
     */
    private NXPPushPolicies makeV2PushPolicies(boolean didAgreeAdPushTerms, boolean didAgreeNightPushTerms) {
        // In Korea each channel follows its own terms flag; elsewhere both channels are on
        // whatever the flags say.
        NXPPushPolicies pushPolicies = new NXPPushPolicies();
        if (NXToyLocaleManager.getInstance().getCountry() == NXLocale.COUNTRY.Korea) {
            NXLog.debug("didAgreeAdPushTerms:" + didAgreeAdPushTerms + ", didAgreeNightPushTerms:" + didAgreeNightPushTerms);
            pushPolicies.setEnableAdPolicy(didAgreeAdPushTerms);
            pushPolicies.setEnableNightPolicy(didAgreeNightPushTerms);
        } else {
            pushPolicies.setEnableAdPolicy(true);
            pushPolicies.setEnableNightPolicy(true);
        }

        return pushPolicies;
    }
}
