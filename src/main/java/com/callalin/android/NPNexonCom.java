/*
 * Shows a login dialog and keeps its JSON login result in shared preferences under one key.
 * Whether that stored string is empty is the only test of whether the user counts as connected.
 * login creates the Google sign-in helper once and hands it to the dialog. The dialog's result is
 * parsed, saved when its errorCode is 0, and then forwarded to the caller. logout clears the
 * stored string, and isConnect and getUserInfo read it back. queryNpsn and getNexonSN open other
 * dialogs and pass their results straight through.
 */
package com.callalin.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.android.ui.NPGetNexonSNDialog;
import com.callalin.android.ui.NPNXComLoginDialog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.google.NPGoogleSignIn;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

public class NPNexonCom extends NPAuthPlugin{
	public static final String KEY_TOY_RESULT = "toyresult";
	public static final String KEY_TOY_SESSION = "toysession";
	private static final String NPSNS_PREF_NXCOM = "nxcom";
	public static String SERVICE_NAME = "nexon";
	public NPGoogleSignIn googleSignIn;

	public NPNexonCom(Context context) {
		super(context);
	}

	@Override
	public void login(Activity activity, final NPAuthListener listener) {
		// Created on the first login and reused after that, so it stays bound to the first
		// activity passed in.
		if(googleSignIn == null)
			googleSignIn = new NPGoogleSignIn(activity);
		NPNXComLoginDialog dialog = NPNXComLoginDialog.newInstance(activity, NPNXComLoginDialog.CODE_USING_TYPE_LOGIN, extraData);
		dialog.setResultListener(new NPAuthListener() {
			public void onResult(int errorCode, String errorDescription, Bundle result) {
				String toyResult = result.getString(KEY_TOY_RESULT);
				// The dialog result carries the raw JSON string under KEY_TOY_RESULT; it is parsed
				// here only to read errorCode.
				NXToyLoginResult loginResult = NXJsonUtil.fromObject(toyResult, NXToyLoginResult.class);
				if(loginResult.errorCode == 0) {
					// The unparsed JSON is stored, so a later isConnect finds a non-empty value;
					// commit writes it synchronously.
					getEditor().putString(NPSNS_PREF_NXCOM, toyResult).commit();
				}
				// The caller is notified whether or not the result was saved.
				listener.onResult(errorCode, errorDescription, result);
			}
		});
		dialog.setGoogleSignIn(googleSignIn);
		dialog.showDialog(activity, "NPNXComLoginDialog");
	}

	@Override
	public void logout(Context context, NPAuthListener listener) {
		// An empty string matches the default that isConnect reads when the key is absent, so
		// logged-out and never-logged-in look the same.
		getEditor().putString(NPSNS_PREF_NXCOM, "").commit();
		if(listener != null) {
			listener.onResult(0, null, null);
		}
	}

	@Override
	public void getUserInfo(Context context, final NPAuthListener listener) {
		isConnect(context, new NPAuthListener() {
			public void onResult(int errorCode, String errorDescription, Bundle result) {
				// isConnect always passes a null bundle, so this reports only an error code.
				listener.onResult(errorCode, errorDescription, result);
			}
		});
	}

	@Override
	public void getFriends(Context context, boolean familyOnly,	NPAuthFriendsListener listener) {
		listener.onResult(90200, null, false, null);
	}

	@Override
	public void getAccessToken(Context context, NPAuthListener listener) {
		Bundle bundle = new Bundle();
		bundle.putString("KEY_ACCESSTOKEN", "");
		bundle.putString("KEY_SECRETTOKEN", "");		
		listener.onResult(0, null, bundle);
	}

	@Override
	public void isConnect(Context context, NPAuthListener listener) {
		String pref = getPref().getString(NPSNS_PREF_NXCOM, "");

		if (NXStringUtil.isNull(pref)) {
			listener.onResult(90200, null, null);
		}
		else {
			listener.onResult(0, null, null);
		}
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}
	
	public void queryNpsn(Activity activity, final NPAuthListener listener) {
		// Unlike login, the caller's listener is handed to the dialog directly, so nothing is
		// written to preferences.
		NPNXComLoginDialog dialog = NPNXComLoginDialog.newInstance(activity, NPNXComLoginDialog.CODE_USING_TYPE_GET_NPSN, extraData);
		dialog.setResultListener(listener);
		dialog.showDialog(activity, "NPNXComLoginDialog");
	}
	
	public void getNexonSN(Activity activity, final NPAuthListener listener) {
		NPGetNexonSNDialog dialog = NPGetNexonSNDialog.newInstance(activity, extraData);
		dialog.setResultListener(listener);
		dialog.showDialog(activity, "NPGetNexonSNDialog");
	}
}
