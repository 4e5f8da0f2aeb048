/*
 * Stand-in for the LEGO SDK's ICookies callback (a plain stand-in of the LEGO ID sign-in service).
 */
package com.lego.android.sdk.legoid.Interfaces;

public interface ICookies {
	void onLEGOICookiesComplete(String cookies);

	void onLEGOIdCookiesNoCookieValue();
}
