package com.callalin.core.requestpostman.constants;

/**
 * Base URLs of the platform server. No address is built in: the game (or a test) sets the server
 * once with setServerURL before the first request. Pages are served under "/page", the push
 * backend under "/push".
 */
public class NXToyServerURL {
	private static String serverURL = "";

	public static void setServerURL(String url) {
		serverURL = url;
	}

	public static String getToyServerURL() {
		return serverURL;
	}

	public static String getPageServerURL() {
		return serverURL + "/page";
	}

	public static String getPushServerURL() {
		return serverURL + "/push";
	}
}
