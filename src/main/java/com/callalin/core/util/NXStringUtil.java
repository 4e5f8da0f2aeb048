package com.callalin.core.util;

import android.util.Patterns;

public class NXStringUtil {

	/**
	 * @return true when the string is null or empty
	 */
	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotNull(String str) {
		return !isNull(str);
	}

	public static boolean isValidEmail(String email) {
		return isNotNull(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
