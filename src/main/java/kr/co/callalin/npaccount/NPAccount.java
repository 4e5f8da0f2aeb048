package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.callalin.android.NPNexonCom;
import com.callalin.core.log.NXLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.npaccount.auth.request.NXToyGetServiceInfoRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetUserInfoRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGuestSignInRequest;
import kr.co.callalin.npaccount.auth.request.NXToyLinkAccountRequest;
import kr.co.callalin.npaccount.auth.request.NXToyRecoverUserRequest;
import kr.co.callalin.npaccount.auth.request.NXToyResolveAlreadyLoginedUserRequest;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.auth.result.NXToyServiceInfoResult;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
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

	// ---- login, recover, resolve, change/link, user info, result listeners ----

	/** Registered listeners also hear every good login, except the call's own listener. */
	private final List<NPListener> resultListeners = new CopyOnWriteArrayList<NPListener>();

	/** Answer of one sign-in, before it becomes the session. */
	private interface SignInListener {
		void onSignIn(NXToyLoginResult result, HashMap<String, Object> loginInfo, String accountId);
	}

	public void registerResultListener(NPListener listener) {
		if (listener != null && !resultListeners.contains(listener))
			resultListeners.add(listener);
	}

	public void unregisterResultListener(NPListener listener) {
		resultListeners.remove(listener);
	}

	/**
	 * Guest signs in with the device's uuids, NXCom through NPNexonCom's login dialog; other types
	 * need plugins this library does not have. A good login becomes the session.
	 */
	public void login(Activity activity, final int loginType, final NPListener listener) {
		signIn(activity, loginType, new SignInListener() {
			@Override
			public void onSignIn(NXToyLoginResult result, HashMap<String, Object> loginInfo, String accountId) {
				keepLoginInfo(result, loginInfo);
				completeLogin(result, loginType, accountId, listener);
			}
		});
	}

	/** Recovers the withdrawal-pending account of the session's login info and signs it in. */
	public void recoverUser(Activity activity, final NPListener listener) {
		final HashMap<String, Object> loginInfo = NXToySessionManager.getInstance().getSession().getTempUserLoginInfo();
		if (loginInfo == null) {
			listener.onResult(new NXToyLoginResult(NXToyErrorCode.INVALID_ARGS.getCode(), "No login info to recover."));
			return;
		}
		postLogin(new NXToyRecoverUserRequest(loginInfo), loginInfo, listener);
	}

	public void resolveAlreadyLoginedUser(Activity activity, NPListener listener) {
		resolveAlreadyLoginedUser(activity, true, listener);
	}

	/**
	 * Signs in again from the session's login info after USING_NPSN_USER_NEED_RESOLVE: the other
	 * device's session is dropped (true) or the current guest is linked to the account (false).
	 */
	public void resolveAlreadyLoginedUser(Activity activity, boolean dropOtherSession, final NPListener listener) {
		final HashMap<String, Object> loginInfo = NXToySessionManager.getInstance().getSession().getTempUserLoginInfo();
		if (loginInfo == null) {
			listener.onResult(new NXToyLoginResult(NXToyErrorCode.INVALID_ARGS.getCode(), "No login info to resolve."));
			return;
		}
		postLogin(new NXToyResolveAlreadyLoginedUserRequest(loginInfo, dropOtherSession), loginInfo, listener);
	}

	/** Logs in with another type: a guest is linked to it (LOGIN_RESULT_TYPE_LINK), others change to it. */
	public void changeAccount(Activity activity, int loginType, NPListener listener) {
		if (getLoginType() == LoginTypeNotLogined)
			login(activity, loginType, listener);
		else
			joinAccount(activity, loginType, getLoginType() != LoginTypeGuest, listener);
	}

	/** Links the current account (e.g. Game Center's, for another device) to an account of loginType. */
	public void linkAccount(Activity activity, int loginType, NPListener listener) {
		joinAccount(activity, loginType, false, listener);
	}

	/** The logged-in user's info (NXToyUserInfoResult); an error when nobody is logged in. */
	public void getUserInfo(final NPListener listener) {
		if (NXToySessionManager.getInstance().getSession().getNpsn() == 0) {
			// answered on the main looper later, as a request's result would be
			final NXToyResult error = new NXToyResult(NXToyErrorCode.INVALID_ARGS.getCode(), NXToyLocaleManager.getInstance().getString(R.string.npres_not_logined));
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onResult(error);
				}
			});
			return;
		}
		NXToyRequestPostman.getInstance().postRequest(new NXToyGetUserInfoRequest(), new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				listener.onResult(result);
			}
		});
	}

	private void signIn(Activity activity, final int loginType, final SignInListener listener) {
		if (loginType == LoginTypeGuest) {
			final NXToyCommonPreferenceController pref = NXToyCommonPreferenceController.getInstance();
			NXToyRequestPostman.getInstance().postRequest(new NXToyGuestSignInRequest(pref.getUUID(), pref.getUUID2()), new NXToyRequestListener() {
				@Override
				public void onComplete(NXToyResult result) {
					HashMap<String, Object> loginInfo = new HashMap<String, Object>();
					loginInfo.put("loginType", loginType);
					loginInfo.put("uuid", pref.getUUID());
					loginInfo.put("uuid2", pref.getUUID2());
					listener.onSignIn(toLoginResult(result), loginInfo, null);
				}
			});
		} else if (loginType == NXToyLoginType.LoginTypeNXCom.getValue()) {
			NPNexonCom nexonCom = new NPNexonCom(activity);
			nexonCom.extraData = NXJsonUtil.toJsonString(NXToySessionManager.getInstance().getSession());
			nexonCom.login(activity, new NPAuthListener() {
				@Override
				public void onResult(int code, String message, Bundle bundle) {
					NXToyLoginResult result = NXJsonUtil.fromObject(bundle.getString(NPNexonCom.KEY_TOY_RESULT), NXToyLoginResult.class);
					NXToySession signed = NXStringUtil.isNull(bundle.getString(NPNexonCom.KEY_TOY_SESSION)) ? new NXToySession()
							: NXJsonUtil.fromObject(bundle.getString(NPNexonCom.KEY_TOY_SESSION), NXToySession.class);
					listener.onSignIn(result, signed.getTempUserLoginInfo(), signed.getAccountId());
				}
			});
		} else {
			String text = String.format(NXToyLocaleManager.getInstance().getString(R.string.npres_login_type_not_supported), NPLoginUIUtil.getNameFromLoginType(loginType));
			listener.onSignIn(new NXToyLoginResult(NXToyErrorCode.INVALID_ARGS.getCode(), text), null, null);
		}
	}

	/** Signs in with loginType, then links the current session to that account or changes to it. */
	private void joinAccount(Activity activity, final int loginType, final boolean change, final NPListener listener) {
		signIn(activity, loginType, new SignInListener() {
			@Override
			public void onSignIn(NXToyLoginResult result, HashMap<String, Object> loginInfo, final String accountId) {
				keepLoginInfo(result, loginInfo);
				if (result.errorCode != 0) {
					listener.onResult(result);
					return;
				}
				NXToyRequestPostman.getInstance().postRequest(new NXToyLinkAccountRequest(result.result.npSN, result.result.npToken, change), new NXToyRequestListener() {
					@Override
					public void onComplete(NXToyResult result) {
						completeLogin(result, loginType, accountId, listener);
					}
				});
			}
		});
	}

	/** Posts a recover or resolve request made from loginInfo and completes the login it answers. */
	private void postLogin(NXToyBoltRequest request, final HashMap<String, Object> loginInfo, final NPListener listener) {
		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				// numbers of a reloaded session are Double
				int loginType = ((Number) loginInfo.get("loginType")).intValue();
				completeLogin(result, loginType, (String) loginInfo.get("id"), listener);
			}
		});
	}

	/** Keeps the login info in the session when the answer needs a recover or resolve call next. */
	private void keepLoginInfo(NXToyResult result, HashMap<String, Object> loginInfo) {
		if (loginInfo != null && (result.errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode()
				|| result.errorCode == NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode())) {
			NXToySessionManager.getInstance().getSession().setTempUserLoginInfo(loginInfo);
			NXToySessionManager.getInstance().save();
		}
	}

	/** A good login becomes the session (npsn, token, type, login terms) and reaches the registered listeners too. */
	private void completeLogin(NXToyResult answer, int loginType, String accountId, NPListener listener) {
		NXToyLoginResult result = toLoginResult(answer);
		if (result.errorCode == 0) {
			NXToySession session = NXToySessionManager.getInstance().getSession();
			session.setNpsn(result.result.npSN);
			session.setNPToken(result.result.npToken);
			session.setUMKey(result.result.umKey);
			session.setType(loginType);
			session.setAccountId(accountId);
			session.setEmailId(NXStringUtil.isValidEmail(accountId) ? accountId : null);
			session.setTempUserLoginInfo(null);
			session.setLoginTermsList(result.result.termsAgree);
			NXToySessionManager.getInstance().save();
		}
		listener.onResult(result);
		if (result.errorCode == 0) {
			for (NPListener resultListener : resultListeners) {
				if (resultListener != listener)
					resultListener.onResult(result);
			}
		}
	}

	private static NXToyLoginResult toLoginResult(NXToyResult result) {
		if (result instanceof NXToyLoginResult)
			return (NXToyLoginResult) result;
		return new NXToyLoginResult(result.errorCode, result.errorText, result.errorDetail);
	}
}
