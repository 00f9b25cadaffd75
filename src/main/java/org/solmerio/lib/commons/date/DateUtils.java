package org.solmerio.lib.commons.date;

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
}
