package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The device's network codes and line number.
 */
public class NXTelephonyUtil {

	/**
	 * @return the mobile country code of the current network, or null when there is none
	 */
	public static String getMcc(Context context) {
		String operator = getNetworkOperator(context);
		return operator == null ? null : operator.substring(0, 3);
	}

	/**
	 * @return the mobile network code of the current network, or null when there is none
	 */
	public static String getMnc(Context context) {
		String operator = getNetworkOperator(context);
		return operator == null ? null : operator.substring(3);
	}

	/**
	 * @return the line number, or null without the READ_PHONE_STATE permission or a number
	 */
	public static String getPhoneNumber(Context context) {
		try {
			return telephony(context).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** "MCC" + "MNC" (5 or 6 digits), or null */
	private static String getNetworkOperator(Context context) {
		String operator = telephony(context).getNetworkOperator();
		return operator != null && operator.length() >= 5 ? operator : null;
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
