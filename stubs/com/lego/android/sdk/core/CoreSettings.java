/*
 * Stand-in for the LEGO SDK's CoreSettings (a plain stand-in of the LEGO ID sign-in service, see
 * legoid.LegoIdStandIn): the settings the SDK's requests read.
 */
package com.lego.android.sdk.core;

public class CoreSettings {
	public static String EXPERIENCE;
	public static int TIME_OUT_CONNECTION;
	public static int TIME_OUT_SOCKET;
}
