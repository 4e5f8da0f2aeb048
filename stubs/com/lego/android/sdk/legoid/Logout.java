/*
 * Stand-in for the LEGO SDK's Logout (see LegoIdStandIn): ends the stand-in's login and answers on the
 * calling thread.
 */
package com.lego.android.sdk.legoid;

import android.content.Context;

import com.lego.android.sdk.core.ConnectionErrors;
import com.lego.android.sdk.legoid.Interfaces.ILogout;

public class Logout {
	private final ILogout callback;

	public Logout(Context context, ILogout callback) {
		this.callback = callback;
	}

	public void executeRequest() {
		ConnectionErrors error = LegoIdStandIn.takeFailure();
		if (error != null) {
			callback.onLEGOIdLogOutRequestFailed(error, "logout failed: " + error);
		} else {
			LegoIdStandIn.logout();
			callback.onLEGOIdLogOutComplete(true);
		}
	}
}
