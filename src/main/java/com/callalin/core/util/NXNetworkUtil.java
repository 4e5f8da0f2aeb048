package com.callalin.core.util;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;

public class NXNetworkUtil {

	/**
	 * Builds an error result of the request's result class (a plain NXToyResult when the class is
	 * null or cannot be created).
	 */
	public static NXToyResult makeErrorResult(int code, String text, String detail, Class<? extends NXToyResult> resultClass) {
		NXToyResult result = null;
		if (resultClass != null) {
			try {
				result = resultClass.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				result = null;
			}
		}
		if (result == null)
			result = new NXToyResult();

		result.errorCode = code;
		result.errorText = text;
		result.errorDetail = detail;
		return result;
	}

	/**
	 * Replaces errorText of network errors with a message for the user, Korean for a "ko" locale,
	 * English otherwise. Other errors are left as they are.
	 */
	public static void convertLocalizedText(String locale, NXToyResult result) {
		boolean korean = locale != null && locale.startsWith("ko");
		switch (NXToyErrorCode.searchErrorCodeBigON(result.errorCode)) {
		case NETWORK_UNAVAILABLE:
			result.errorText = korean ? "네트워크에 연결할 수 없습니다." : "The network is unavailable.";
			break;
		case NETWORK_CONNECTION_LOST:
			result.errorText = korean ? "네트워크 연결이 끊어졌습니다." : "The network connection was lost.";
			break;
		case NETWORK_TIMEOUT:
			result.errorText = korean ? "네트워크 응답 시간이 초과되었습니다." : "The network request timed out.";
			break;
		case INVALID_NETWORK:
			result.errorText = korean ? "네트워크 상태를 확인해 주세요." : "Please check your network connection.";
			break;
		case TOYSERVER_INTERNAL_SERVER_ERROR:
			result.errorText = korean ? "서버에 일시적인 문제가 발생했습니다." : "A temporary server error occurred.";
			break;
		default:
			break;
		}
	}
}
