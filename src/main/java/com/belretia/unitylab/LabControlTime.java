package com.belretia.unitylab;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the config's UTC timestamps without java.time, which API 23 lacks.
 */
final class LabControlTime {
	private LabControlTime() {}

	/**
	 * Returns the epoch milliseconds of "2026-12-16T10:00:00Z", with or without three digits of
	 * milliseconds. Anything else throws, and so does an impossible date such as month 13.
	 */
	static long parse(String value) throws Exception {
		String stamp = "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}";
		String pattern;
		if (value != null && value.matches(stamp + "Z")) {
			pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		} else if (value != null && value.matches(stamp + "\\.\\d{3}Z")) {
			pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		} else {
			throw new Exception("Invalid time");
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format.parse(value).getTime();
	}
}
