package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Context;

import com.callalin.core.log.NXLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;

import java.util.Map;

import kr.co.callalin.npaccount.auth.request.NXToyGetServiceInfoRequest;
import kr.co.callalin.npaccount.auth.result.NXToyServiceInfoResult;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The SDK's entry point for the game: account, settings and policy calls.
 */
public class NPAccount {
	public static final int LoginTypeNotLogined = NXToyLoginType.LoginTypeNotLogined.getValue();
	public static final int LoginTypeGuest = NXToyLoginType.LoginTypeGuest.getValue();
	public static final int LoginTypeGameCenter = NXToyLoginType.LoginTypeGameCenter.getValue();

	private static NPAccount instance;
	private final Context context;

	/**
	 * Creates the account once per application: initializes the postman, preferences and session
	 * and asks the server for the service settings.
	 */
	public static synchronized NPAccount getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext)
			instance = new NPAccount(appContext);
		return instance;
	}

	public static NPAccount getInstance(Activity activity) {
		return getInstance((Context) activity);
	}

	/** The account created by getInstance(Context), or null before that. */
	public static synchronized NPAccount getInstance() {
		return instance;
	}

	private NPAccount(Context context) {
		this.context = context;
		NXToyRequestPostman.getInstance().initialize(context);
		NXToySessionManager.getInstance().getSession();
		requestServiceInfo();
	}

	/** Keeps the service settings (API versions, title, login types) in the preferences. */
	private void requestServiceInfo() {
		NXToyRequestPostman.getInstance().postRequest(new NXToyGetServiceInfoRequest(), new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				if (result.errorCode != 0) {
					NXLog.error("Fail to get service settings : " + result);
					return;
				}
				NXToyServiceInfoResult.ResultSet info = ((NXToyServiceInfoResult) result).result;
				NXToyCommonPreferenceController pref = NXToyCommonPreferenceController.getInstance();
				pref.setTermsApiVer(info.termsApiVer);
				pref.setPolicyApiVer(info.policyApiVer);
				pref.setPushApiVer(info.pushApiVer);
				pref.setServiceTitle(info.serviceTitle);
				pref.setDefaultLoginTypeList(info.defaultLoginTypeList);
			}
		});
	}

	public int getLoginType() {
		return NXToySessionManager.getInstance().getSession().getType();
	}

	/** True for the errors that mean the login is no longer valid. */
	public boolean isAuthCrashError(int errorCode) {
		return errorCode == NXToyErrorCode.TOYSERVER_TOKEN_EXPIRED.getCode()
				|| errorCode == NXToyErrorCode.NEED_AUTH.getCode()
				|| errorCode == NXToyErrorCode.NPSN_NOT_FOUND.getCode()
				|| errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode();
	}

	public void getPushPolicy(NPListener listener) {
		NXPPolicyManager.getInstance().getPushPolicy(context, listener);
	}

	public void getPolicy(String policyType, NPListener listener) {
		NXPPolicyManager.getInstance().getPolicyListV1(context, policyType, listener);
	}

	public void validatePolicy(int policyCode, Map<String, Object> data, NPListener listener) {
		NXPPolicyManager.getInstance().validatePolicy(policyCode, data, listener);
	}

	/**
	 * Push v1: 1 turns ad push on, 2 off (results tagged OnPush/OffPush); getPushAgree() then
	 * reads 1 or 0.
	 */
	public void setPushAgreement(int agree, NPListener listener) {
		NXPPolicyManager.getInstance().setPushPolicy(context, agree, listener);
	}
}
