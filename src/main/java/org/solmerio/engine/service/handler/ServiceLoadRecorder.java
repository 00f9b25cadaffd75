/*
 * Buffers call counts per minute in a static concurrent map between periodic writes to the service
 * load index. recordServiceCall only increments. flush atomically takes finished minutes out of
 * the map, hands them to ServiceLoadIndex.addServiceCalls, and puts them back if that fails.
 * ServiceLoadIndex reads getPendingCalls, so reports include the buffer.
 */
package org.solmerio.engine.service.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Counts the service calls of this process per minute in memory and writes the counts to the
 * {@link ServiceLoadIndex}. The web framework calls {@link #recordServiceCall(long)} once per
 * service call; the server calls {@link #flush(IndexLayer, boolean)} every minute, and once more
 * with the current minute at shutdown. Safe for concurrent callers.
 */
public final class ServiceLoadRecorder {

	/** The length of a minute in milliseconds. */
	private static final long MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);

	/** The calls not yet written, by the start of their minute (milliseconds since the epoch). */
	private static final ConcurrentHashMap<Long, Integer> CALLS_PER_MINUTE = new ConcurrentHashMap<>();

	/** No instances. */
	private ServiceLoadRecorder() {
		// Static only.
	}

	/** Counts one service call made at the timestamp (milliseconds since the epoch). */
	public static void recordServiceCall(long timestamp) {
		// floorDiv rounds down to the minute's start even for negative values, so 90,000 ms maps
		// to 60,000. The map's merge adds atomically, so concurrent calls are not lost.
		CALLS_PER_MINUTE.merge(Math.floorDiv(timestamp, MINUTE_MILLIS) * MINUTE_MILLIS, 1, Integer::sum);
	}

	/**
	 * Writes the counted calls of the minutes that are over to the service load index, and those
	 * of the current minute too if includeCurrentMinute is set (at shutdown). If writing fails,
	 * the counts are kept for the next flush (hours written before the failure then count twice).
	 */
	public static void flush(IndexLayer indexLayer, boolean includeCurrentMinute) throws StorageException {
		long currentMinute = Math.floorDiv(System.currentTimeMillis(), MINUTE_MILLIS) * MINUTE_MILLIS;
		Map<Long, Integer> taken = new HashMap<>();
		// Keys are copied so the loop ignores minutes added meanwhile. Each remove is atomic, so a
		// count is taken by only one flush, and calls arriving after the remove start a new count
		// for a later flush.
		for (Long minute : new ArrayList<>(CALLS_PER_MINUTE.keySet())) {
			if (minute >= currentMinute && !includeCurrentMinute) {
				continue;
			}
			Integer count = CALLS_PER_MINUTE.remove(minute);
			if (count != null) {
				taken.put(minute, count);
			}
		}
		// With nothing taken, the index is not opened at all.
		if (taken.isEmpty()) {
			return;
		}
		try {
			indexLayer.openGlobalIndex(ServiceLoadIndex.class).addServiceCalls(taken);
		} catch (StorageException | RuntimeException e) {
			// Counts are put back by adding, so calls recorded meanwhile for the same minutes are
			// kept as well.
			taken.forEach((minute, count) -> CALLS_PER_MINUTE.merge(minute, count, Integer::sum));
			throw e;
		}
	}

	/** Returns the calls counted per minute that are not written yet, keyed by the minute's start. */
	public static Map<Long, Integer> getPendingCalls() {
		return new HashMap<>(CALLS_PER_MINUTE);
	}
}
