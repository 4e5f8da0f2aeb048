/*
 * Writes push debug messages to the shared log under one prefix.
 */
package kr.co.callalin.npaccount.push;

import com.callalin.core.log.NXLog;

public class NXPPushLog {

	public static void d(String message) {
		NXLog.debug("[NXPPush] " + message);
	}
}
