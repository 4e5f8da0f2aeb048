/*
 * Stand-in for the LEGO SDK's Cookies (see LegoIdStandIn): the stand-in login's cookies, answered on
 * the calling thread.
 */
package com.lego.android.sdk.legoid;

import android.content.Context;

import com.lego.android.sdk.legoid.Interfaces.ICookies;

public class Cookies {
	private final ICookies callback;

	public Cookies(ICookies callback) {
		this.callback = callback;
	}

	public void getAll() {
		String cookies = LegoIdStandIn.getCookies();
		if (cookies == null)
			callback.onLEGOIdCookiesNoCookieValue();
		else
			callback.onLEGOICookiesComplete(cookies);
	}

	/** Deleting the cookies ends the login. */
	public static void deleteAll(Context context) {
		LegoIdStandIn.logout();
	}
}
