/*
 * Wraps one private SharedPreferences file as a process-wide singleton. It stores device ids,
 * server-given API versions, service settings, term and push agreements, and the session JSON.
 * Until initialize opens the file, every getter returns its default or the fixed fallback of the
 * boolean getters. Each write commits synchronously.
 */
package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.google.gson.reflect.TypeToken;

import kr.co.callalin.npaccount.NXToyLocaleManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The SDK's own preferences: device ids, the service settings the platform server gives, the
 * terms and push agreements and the saved session.
 */
public class NXToyCommonPreferenceController {
	private static final String PREF_NAME = "NXToyCommonPreferences";
	/**
	 * Created eagerly, so getInstance always returns an instance, but no preferences file is open
	 * until initialize runs.
	 */
	private static final NXToyCommonPreferenceController instance = new NXToyCommonPreferenceController();
	private SharedPreferences pref;
	private String clientId;

	public static NXToyCommonPreferenceController getInstance() {
		return instance;
	}

	/**
	 * Opens the preferences and makes the two device ids once.
	 */
	public void initialize(Context context, String clientId) {
		// The application context is used, so holding the preferences does not keep the passed
		// activity alive.
		this.pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		this.clientId = clientId;
		// The locale manager is initialised here too, so callers need only this one call.
		NXToyLocaleManager.getInstance().initialize(context);
		// Each id is written only when it is absent or empty, so it keeps its value across
		// launches and later initialize calls.
		if (NXStringUtil.isNull(getUUID()))
			pref.edit().putString("uuid", UUID.randomUUID().toString()).commit();
		if (NXStringUtil.isNull(getUUID2()))
			pref.edit().putString("uuid2", UUID.randomUUID().toString()).commit();
	}

	public String getClientId() {
		return clientId;
	}

	public String getLocale() {
		return Locale.getDefault().toString();
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getUUID() {
		return getString("uuid", null);
	}

	public String getUUID2() {
		return getString("uuid2", null);
	}

	public int getTermsApiVer() {
		return getInt("termsApiVer", 1);
	}

	public void setTermsApiVer(int ver) {
		putInt("termsApiVer", ver);
	}

	public int getPolicyApiVer() {
		return getInt("policyApiVer", 1);
	}

	public void setPolicyApiVer(int ver) {
		putInt("policyApiVer", ver);
	}

	public int getPushApiVer() {
		return getInt("pushApiVer", 1);
	}

	public void setPushApiVer(int ver) {
		putInt("pushApiVer", ver);
	}

	public String getServiceTitle() {
		return getString("serviceTitle", "");
	}

	public void setServiceTitle(String title) {
		putString("serviceTitle", title);
	}

	public List<Integer> getDefaultLoginTypeList() {
		String json = getString("defaultLoginTypeList", null);
		// An absent or empty entry gives null rather than an empty list. Otherwise the saved JSON
		// array, such as "[3,5]", is read back as a List<Integer>.
		return NXStringUtil.isNull(json) ? null : NXJsonUtil.<List<Integer>>fromObject(json, new TypeToken<List<Integer>>(){}.getType());
	}

	public void setDefaultLoginTypeList(List<Integer> loginTypes) {
		putString("defaultLoginTypeList", NXJsonUtil.toJsonString(loginTypes));
	}

	public int getPushAgree() {
		return getInt("pushAgree", 0);
	}

	public void setPushAgree(int agree) {
		putInt("pushAgree", agree);
	}

	public boolean getIsTermsOfAgree() {
		// Reports false before initialize has opened the file.
		return pref != null && pref.getBoolean("isTermsOfAgree", false);
	}

	public void setIsTermsOfAgree(boolean agree) {
		pref.edit().putBoolean("isTermsOfAgree", agree).commit();
	}

	public String getSaveTerms() {
		return getString("saveTerms", null);
	}

	public void setSaveTerms(String json) {
		putString("saveTerms", json);
	}

	public String getAdditionalTermsAgree() {
		return getString("additionalTermsAgree", null);
	}

	public void setAdditionalTermsAgree(String json) {
		putString("additionalTermsAgree", json);
	}

	public boolean getHasPhoneNumberFlag(long npsn) {
		// Defaults to true, both before initialize and for an npsn never stored. The key is per
		// user, for example hasPhoneNumber_42.
		return pref == null || pref.getBoolean("hasPhoneNumber_" + npsn, true);
	}

	public void setHasPhoneNumberFlag(long npsn, boolean flag) {
		pref.edit().putBoolean("hasPhoneNumber_" + npsn, flag).commit();
	}

	public String getSession() {
		return getString("session", null);
	}

	public void setSession(String json) {
		// Skipped before initialize, so NXToySessionManager.save can run early without touching an
		// unopened file.
		if (pref != null)
			putString("session", json);
	}

	private String getString(String key, String defValue) {
		return pref == null ? defValue : pref.getString(key, defValue);
	}

	private void putString(String key, String value) {
		pref.edit().putString(key, value).commit();
	}

	private int getInt(String key, int defValue) {
		return pref == null ? defValue : pref.getInt(key, defValue);
	}

	private void putInt(String key, int value) {
		pref.edit().putInt(key, value).commit();
	}
}
