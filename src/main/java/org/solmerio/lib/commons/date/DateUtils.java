package org.solmerio.lib.commons.date;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Utility methods for dates and durations. */
public class DateUtils {

	/** Returns the current date. */
	public static Date getNow() {
		return new Date();
	}

	/** Converts days to milliseconds. */
	public static long daysToMilliseconds(int days) {
		return TimeUnit.DAYS.toMillis(days);
	}

	/** Returns the time formatted for the user interface, e.g. "2024-05-17 14:03". */
	public static String getUiFormattedDateString(long timestamp) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timestamp));
	}
}
