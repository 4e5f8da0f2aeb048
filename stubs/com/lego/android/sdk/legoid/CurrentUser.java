/*
 * Stand-in for the LEGO SDK's CurrentUser (see LegoIdStandIn): the logged-in user as {"Data":{...}}
 * JSON, answered on the calling thread.
 */
package com.lego.android.sdk.legoid;

import android.content.Context;

import com.lego.android.sdk.core.ConnectionErrors;
import com.lego.android.sdk.legoid.Interfaces.ICurrentUser;

public class CurrentUser {
	private final ICurrentUser callback;

	public CurrentUser(ICurrentUser callback, Context context) {
		this.callback = callback;
	}

	public void executeRequest() {
		ConnectionErrors error = LegoIdStandIn.takeFailure();
		if (error != null)
			callback.onCurrentUserRequestFailed(error, "current user failed: " + error);
		else
			callback.onCurrentUserRequestComplete(LegoIdStandIn.currentUser());
	}
}
