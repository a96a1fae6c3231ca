/*
 * Formats the current time, or parses text, using SimpleDateFormat patterns.
 */
package glnk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String getDateOfString() {
		return getDateOfString("yyyy-MM-dd HH:mm:ss");
	}

	public static String getDateOfString(String pattern) {
		// A new formatter is built on every call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared between callers.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * Returns null when the text does not match the pattern.
	 */
	public static Date getDateFromString(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
