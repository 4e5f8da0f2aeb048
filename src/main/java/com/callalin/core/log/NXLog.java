package com.callalin.core.log;

import android.util.Log;

/**
 * SDK log, written to logcat under the tag "NXLog".
 */
public class NXLog {

	private static final String TAG = "NXLog";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
