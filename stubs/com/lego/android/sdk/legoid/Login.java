/*
 * Stand-in for the LEGO SDK's Login (see LegoIdStandIn): presentLogin signs the stand-in's account in
 * at once, without a login page, and answers on the calling thread.
 */
package com.lego.android.sdk.legoid;

import android.app.Activity;

import com.lego.android.sdk.core.ConnectionErrors;
import com.lego.android.sdk.legoid.Interfaces.ILogin;

public class Login {
	private final ILogin callback;

	public Login(Activity activity, ILogin callback) {
		this.callback = callback;
	}

	public void presentLogin() {
		ConnectionErrors error = LegoIdStandIn.takeFailure();
		if (error != null)
			callback.onLEGOIdLoginConnectionError(error, "login failed: " + error);
		else
			callback.onLEGOIdLoginComplete(LegoIdStandIn.login());
	}
}
