/*
 * Common result shape: an error code (0 for success), text, detail and the tag of the request it
 * answers. The shorter constructors fill the missing parts with empty strings and tag 0. toString
 * prints the whole object, including subclass fields, as JSON.
 */
package com.callalin.core.requestpostman.result;

import com.google.gson.Gson;

/**
 * Result of a request or of an SDK call. errorCode 0 is success.
 */
public class NXToyResult {

	public int errorCode;
	public String errorText;
	public String errorDetail;
	public int requestTag;

	public NXToyResult() {
		this(0, "", "");
	}

	public NXToyResult(int errorCode, String errorText) {
		this(errorCode, errorText, "");
	}

	public NXToyResult(int errorCode, String errorText, String errorDetail) {
		this(errorCode, errorText, errorDetail, 0);
	}

	public NXToyResult(int errorCode, String errorText, String errorDetail, int requestTag) {
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.errorDetail = errorDetail;
		this.requestTag = requestTag;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
