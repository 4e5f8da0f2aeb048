package com.callalin.core.requestpostman.constants;

/**
 * Error codes of the SDK and of the platform ("toy") server.
 * 0 is success; 1xxx client, 3xxx network, 4xxx parsing, 6xxx server answers, 7xxx LEGO ID.
 */
public enum NXToyErrorCode {
	SUCCESS(0),

	// client side
	INVALID_ARGS(1001),
	USER_CANCEL(1002),
	PERMISSION_DENIED(1003),
	FAILED_GET_PHONE_NUMBER(1004),
	SAVE_TERMS_OF_AGREE_FAIL(1005),

	// network
	NETWORK_UNAVAILABLE(3001),
	NETWORK_CONNECTION_LOST(3002),
	NETWORK_TIMEOUT(3003),
	INVALID_NETWORK(3004),

	// response parsing
	PARSE_ERR1(4001),
	PARSE_ERR2(4002),
	PARSE_ERR3(4003),
	PARSE_ERR4(4004),
	PARSE_ERR5(4005),

	// answers of the platform server
	TOYSERVER_INTERNAL_SERVER_ERROR(6001),
	TOYSERVER_TOKEN_EXPIRED(6002),
	NEED_ADDITIONAL_ACTION(6003),
	NEED_AUTH(6004),
	NPSN_NOT_FOUND(6005),
	USING_NPSN_USER(6006),
	USING_NPSN_USER_NEED_RESOLVE(6007),
	WITHDRAWAL_PROCESSING_BY_THE_USER(6008),
	NEED_CHANNELING_AGREE(6009),

	// LEGO ID
	LEGOID_CONFIGURATOR_FAILED(7001),
	LEGOID_CONFIGURATOR_CANCELED(7002),
	LEGOID_GET_COOKIES_FAILED(7003),
	LEGOID_NOT_SUPPORT_ERROR(7004),
	LEGOID_LOGIN_LOAD_URL_ERROR(7005),
	LEGOID_USER_CANCELED(7006),
	LEGOID_LOGOUT_CANCELED(7007),
	LEGOID_GET_ACCESS_TOKEN_FAILED(7008),
	LEGOID_GET_USERINFO_FAILED(7009),
	LEGOID_COMMON_RESPONSE_ERROR(7010),
	LEGOID_UNKNOWN_ERROR(7011),

	// the login dialog reports this code when the user backs out
	LOGIN_USER_CANCELED(90201),

	UNKNOWN_ERROR(9999);

	private final int code;

	NXToyErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * @return the constant with this code, or UNKNOWN_ERROR when none has it
	 */
	public static NXToyErrorCode searchErrorCodeBigON(int code) {
		for (NXToyErrorCode errorCode : values()) {
			if (errorCode.code == code)
				return errorCode;
		}
		return UNKNOWN_ERROR;
	}
}
