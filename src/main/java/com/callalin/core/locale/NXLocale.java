/*
 * Holds the country choice and the two supported locales, each with an underscore code such as
 * ko_KR.
 */
package com.callalin.core.locale;

public class NXLocale {

	public enum COUNTRY {
		Korea,
		Other
	}

	public enum LOCALE {
		KO_KR("ko_KR"),
		EN_US("en_US");

		private final String localeCode;

		LOCALE(String localeCode) {
			this.localeCode = localeCode;
		}

		public String getLocaleCode() {
			return localeCode;
		}
	}
}
