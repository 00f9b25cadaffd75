/*
 * Counts users as active when their last activity time falls within a period that ends now.
 */
package com.melnevo.index.usage_data;

import java.util.List;

/** Works out figures of how the server is used. */
public class UsageDataCollector {

	/** Returns how many of the last activity times (milliseconds since the epoch) lie within the period before now. */
	public static long calculateActiveUsers(long periodMillis, List<Long> lastActivityTimes) {
		long since = System.currentTimeMillis() - periodMillis;
		// Null times are skipped, and a time exactly at the period's start still counts.
		return lastActivityTimes.stream().filter(time -> time != null && time >= since).count();
	}
}
