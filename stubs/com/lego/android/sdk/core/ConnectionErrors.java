/*
 * Stand-in for the LEGO SDK's ConnectionErrors (a plain stand-in of the LEGO ID sign-in service, see
 * legoid.LegoIdStandIn): why a request to the service failed.
 */
package com.lego.android.sdk.core;

public enum ConnectionErrors {
	HttpConnectionTimeout,
	SocketTimeout,
	ResponseError,
	NoConnection
}
