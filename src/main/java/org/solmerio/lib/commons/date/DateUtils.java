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

	/** Returns the number of whole days from the first date to the second (negative if it lies before). */
	public static long diffDays(Date from, Date to) {
		return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
	}
}
