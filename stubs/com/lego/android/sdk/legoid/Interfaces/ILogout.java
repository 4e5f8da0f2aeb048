/*
 * Stand-in for the LEGO SDK's ILogout callback (a plain stand-in of the LEGO ID sign-in service).
 */
package com.lego.android.sdk.legoid.Interfaces;

import com.lego.android.sdk.core.ConnectionErrors;

public interface ILogout {
	void onLEGOIdLogOutComplete(boolean isSuccess);

	void onLEGOIdLogOutRequestFailed(ConnectionErrors error, String errorMsg);

	void onLEGOIdLogOutRequestCancelled(Boolean success);
}
