/*
 * Converts between minutes, days and milliseconds, and formats or compares java.util.Date values.
 * Wherever local time matters, it uses the JVM's default time zone.
 */
package org.solmerio.lib.commons.date;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Utility methods for dates and durations. */
public class DateUtils {

	/** Returns the current date. */
	public static Date getNow() {
		return new Date();
	}

	/** Returns the milliseconds of the number of minutes. */
	public static long minutesToMilliseconds(int minutes) {
		// The long factor makes the product long, so large minute counts do not overflow int, e.g.
		// 60 gives 3,600,000.
		return minutes * 60_000L;
	}

	/** Converts days to milliseconds. */
	public static long daysToMilliseconds(int days) {
		return TimeUnit.DAYS.toMillis(days);
	}

	/** Returns the time formatted for the user interface, e.g. "2024-05-17 14:03". */
	public static String getUiFormattedDateString(long timestamp) {
		// A new SimpleDateFormat per call, since that class is not thread-safe. Formatting uses
		// the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(timestamp));
	}

	/** Returns the start of the current day (local time). */
	public static Date getNowWithoutTime() {
		return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** Returns the number of whole days from the first date to the second (negative if it lies before). */
	public static long diffDays(Date from, Date to) {
		// toDays truncates toward zero, e.g. 36 hours gives 1 and minus 36 hours gives -1.
		return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
	}
}
