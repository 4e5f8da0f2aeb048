/*
 * Volley request that hands the raw response bytes to its listener, so any decoding happens there.
 */
package com.callalin.core.requestpostman.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley request whose answer is the raw body. The postman supplies headers and body.
 */
public class NXToyByteArrayRequest extends Request<byte[]> {
	private final Response.Listener<byte[]> listener;

	public NXToyByteArrayRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	public String getBodyContentType() {
		// Sent as the Content-Type of the request body.
		return "application/json; charset=utf-8";
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// Cache headers are parsed from the response so Volley's cache can use them, and the body
		// is passed on unchanged.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		listener.onResponse(response);
	}
}
