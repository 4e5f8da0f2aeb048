/*
 * Stand-in for the LEGO SDK's EndpointConfigurator (see LegoIdStandIn): the stand-in needs no endpoint
 * set-up, so the request completes on the calling thread unless a failure was asked for.
 */
package com.lego.android.sdk.legoid;

import android.content.Context;

import com.lego.android.sdk.core.ConnectionErrors;
import com.lego.android.sdk.legoid.Interfaces.IEndpointConfigurator;

public class EndpointConfigurator {
	private final IEndpointConfigurator callback;

	public EndpointConfigurator(IEndpointConfigurator callback, Context context, String environmentMode) {
		this.callback = callback;
	}

	public void executeRequest() {
		ConnectionErrors error = LegoIdStandIn.takeFailure();
		if (error != null)
			callback.onEndpointConfiguratorRequestFailed(error, "endpoint configuration failed: " + error);
		else
			callback.onEndpointConfiguratorComplete();
	}
}
