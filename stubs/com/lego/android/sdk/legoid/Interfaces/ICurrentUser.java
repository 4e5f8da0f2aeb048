/*
 * Stand-in for the LEGO SDK's ICurrentUser callback (a plain stand-in of the LEGO ID sign-in service).
 */
package com.lego.android.sdk.legoid.Interfaces;

import com.lego.android.sdk.core.ConnectionErrors;

public interface ICurrentUser {
	void onCurrentUserRequestComplete(String result);

	void onCurrentUserRequestFailed(ConnectionErrors error, String errorMsg);

	void onCurrentUserRequestCancelled(Boolean success);
}
