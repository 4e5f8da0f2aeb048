/*
 * Stand-in for the LEGO SDK's IEndpointConfigurator callback (a plain stand-in of the LEGO ID sign-in service).
 */
package com.lego.android.sdk.legoid.Interfaces;

import com.lego.android.sdk.core.ConnectionErrors;

public interface IEndpointConfigurator {
	void onEndpointConfiguratorComplete();

	void onEndpointConfiguratorFailed(String errorMsg);

	void onEndpointConfiguratorRequestCancelled(Boolean success);

	void onEndpointConfiguratorRequestFailed(ConnectionErrors error, String errorMsg);
}
