package kr.co.callalin.npaccount.push;

/**
 * Errors of the push settings calls, with their code and message.
 */
public enum NXPPushErrorCode {
	UnSupportedVersionError(8001, "This call is not supported by the service's push version."),
	NotRegisteredNpsn(8002, "The user is not registered in the push service.");

	private final int value;
	private final String message;

	NXPPushErrorCode(int value, String message) {
		this.value = value;
		this.message = message;
	}

	public int getValue() {
		return value;
	}

	public String getMessage() {
		return message;
	}
}
