/*
 * Holds the application context for reading the SDK's string resources, and maps the default
 * locale's country to Korea or Other. initialize must run before either getString, because the
 * context is null until then.
 */
package kr.co.callalin.npaccount;

import android.content.Context;

import com.callalin.core.locale.NXLocale;

import java.util.Locale;

import kr.co.callalin.mdev.android.util.NXLocalizedString;

/**
 * Strings of the SDK's screens and the device's country.
 */
public class NXToyLocaleManager {

	private static final NXToyLocaleManager instance = new NXToyLocaleManager();

	private Context context;

	private NXToyLocaleManager() {
	}

	public static NXToyLocaleManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		// Keeps the application context so that no activity is held.
		this.context = context.getApplicationContext();
	}

	public String getString(int resId) {
		return context.getResources().getString(resId);
	}

	/**
	 * @param localeCode e.g. NXLocale.LOCALE.KO_KR.getLocaleCode()
	 */
	public String getString(int resId, String localeCode) {
		return NXLocalizedString.getText(context, localeCode, resId);
	}

	public NXLocale.COUNTRY getCountry() {
		String country = Locale.getDefault().getCountry();
		if ("KR".equals(country))
			return NXLocale.COUNTRY.Korea;
		// Any other country, including an empty one, is Other.
		return NXLocale.COUNTRY.Other;
	}
}
