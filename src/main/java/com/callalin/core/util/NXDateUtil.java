package com.callalin.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NXDateUtil {

	/**
	 * Moves a date string by some hours (e.g. UTC to KST with 9), keeping its pattern.
	 * A date that does not parse is returned as it is.
	 */
	public static String changeHour(String date, String pattern, int hours) {
		try {
			SimpleDateFormat format = utcFormat(pattern);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTime(format.parse(date));
			calendar.add(Calendar.HOUR_OF_DAY, hours);
			return format.format(calendar.getTime());
		} catch (Exception e) {
			return date;
		}
	}

	/**
	 * Rewrites a date string from one pattern to another. A date that does not parse is returned as it is.
	 */
	public static String formattedDate(String date, String fromPattern, String toPattern) {
		try {
			return utcFormat(toPattern).format(utcFormat(fromPattern).parse(date));
		} catch (Exception e) {
			return date;
		}
	}

	public static String formattedDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static String getCurrentTimeFormat(String pattern) {
		return formattedDate(new Date(), pattern);
	}

	/** The current time in UTC, as a server stamps it. */
	public static String getCurrentUTCTimeFormat(String pattern) {
		return utcFormat(pattern).format(new Date());
	}

	// UTC on both sides, so only the text changes, never the clock time
	private static SimpleDateFormat utcFormat(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
