package com.callalin.core.requestpostman.request;

import com.callalin.core.requestpostman.constants.NXToyServerURL;

/**
 * A request to the push backend: plain JSON both ways.
 */
public class NXToyPushRequest extends NXToyRequest {
	public NXToyPushRequest() {
		super(NXToyServerURL.getPushServerURL());
	}
}
