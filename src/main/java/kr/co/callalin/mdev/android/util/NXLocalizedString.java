package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.content.res.Configuration;

import com.callalin.core.util.NXStringUtil;

import java.util.Locale;

public class NXLocalizedString {

	/**
	 * @param localeCode e.g. "ko_KR" or "en"; null or empty uses the context's own locale
	 * @return the string resource in that locale
	 */
	public static String getText(Context context, String localeCode, int resId) {
		if (NXStringUtil.isNull(localeCode))
			return context.getResources().getString(resId);

		String[] parts = localeCode.split("[_-]");
		Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		return context.createConfigurationContext(config).getResources().getString(resId);
	}
}
