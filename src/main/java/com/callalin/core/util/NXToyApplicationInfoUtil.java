package com.callalin.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class NXToyApplicationInfoUtil {

	private static final String META_SERVICE_KEY = "com.callalin.platform.ServiceKey";

	/**
	 * @return the service key from the app's manifest meta-data, or null when it is missing
	 */
	public String getCliendID(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(META_SERVICE_KEY);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
