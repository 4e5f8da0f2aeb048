package com.callalin.core.requestpostman.constants;

import com.android.volley.Request;

/**
 * HTTP method of a request, with Volley's method number.
 */
public enum NXToyRequestMethod {
	POST(Request.Method.POST);

	private final int value;

	NXToyRequestMethod(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
