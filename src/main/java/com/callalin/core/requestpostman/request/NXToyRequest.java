package com.callalin.core.requestpostman.request;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.constants.NXToyServerURL;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request for the postman: method, URI (a base URL plus the paths added), a JSON body and the
 * result class the answer is read into. The header carries the service key and the current
 * session's npsn and token, read when the postman sends the request.
 */
public class NXToyRequest {
	private NXToyRequestMethod method = NXToyRequestMethod.POST;
	private String requestURI;
	private final Map<String, Object> messageBody = new HashMap<String, Object>();
	private Class<? extends NXToyResult> resultClass = NXToyResult.class;

	public NXToyRequest() {
		this(NXToyServerURL.getToyServerURL());
	}

	protected NXToyRequest(String baseURL) {
		this.requestURI = baseURL;
	}

	public void setMethod(NXToyRequestMethod method) {
		this.method = method;
	}

	public NXToyRequestMethod getMethod() {
		return method;
	}

	public void addPathToURI(String path) {
		requestURI = requestURI + path;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public void putMessageBody(String key, Object value) {
		messageBody.put(key, value);
	}

	public Map<String, Object> getMessageHeader() {
		Map<String, Object> header = new HashMap<String, Object>();
		NXToySession session = NXToySessionManager.getInstance().getSession();
		header.put("serviceKey", String.valueOf(NXToyCommonPreferenceController.getInstance().getClientId()));
		header.put("npsn", String.valueOf(session.getNpsn()));
		header.put("npToken", String.valueOf(session.getNPToken()));
		return header;
	}

	public byte[] getMessageBody() {
		return NXJsonUtil.toJsonString(messageBody).getBytes(StandardCharsets.UTF_8);
	}

	public void setResultClass(Class<? extends NXToyResult> resultClass) {
		this.resultClass = resultClass;
	}

	public Class<? extends NXToyResult> getResultClass() {
		return resultClass;
	}
}
