package com.callalin.core.requestpostman.constants;

/**
 * Login types. NPAccount's int constants are taken from these values.
 */
public enum NXToyLoginType {
	LoginTypeNotLogined(0),
	LoginTypeGuest(1),
	LoginTypeFaceBook(2),
	LoginTypeGoogle(3),
	LoginTypeTwitter(4),
	LoginTypeNXCom(5),
	LoginTypeNaver(6),
	LoginTypeNaverChannel(7),
	LoginTypeNXNet(8),
	LoginTypeLegoId(9),
	LoginTypeGameCenter(10),
	LoginTypeDaumChannel(11),
	LoginTypeEmail(12);

	private final int value;

	NXToyLoginType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the type with this value, or LoginTypeNotLogined when none has it
	 */
	public static NXToyLoginType searchLoginTypeBigON(int value) {
		for (NXToyLoginType type : values()) {
			if (type.value == value)
				return type;
		}
		return LoginTypeNotLogined;
	}
}
