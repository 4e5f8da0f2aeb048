/*
 * Stand-in for the LEGO SDK's ILogin callback (a plain stand-in of the LEGO ID sign-in service).
 */
package com.lego.android.sdk.legoid.Interfaces;

import com.lego.android.sdk.core.ConnectionErrors;

public interface ILogin {
	void onLEGOIdLoginComplete(String result);

	void onLEGOIdLoginConnectionError(ConnectionErrors error, String errorMsg);

	void onLEGOIdLoginDismissed();

	void onLEGOIdLoginLoadUrlErrorReceived(int errorCode, String failingUrl);
}
