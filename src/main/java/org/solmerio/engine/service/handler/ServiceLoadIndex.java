/*
 * Persists hourly service-load entries in one store and answers range queries over them.
 * ServiceLoadRecorder hands in counts per minute, which aggregateByHour folds into hour entries.
 * addServiceCalls then merges each of these into the stored entry under a process-wide lock and
 * prunes old hours. Reads merge the stored entries with the recorder's unwritten counts through
 * the same aggregation and merge, so a report sees recent calls without a flush. Max combines by
 * taking the larger value and sum by adding, so the order of merges does not change the result.
 */
package org.solmerio.engine.service.handler;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * The service load: one {@link ServiceLoadEntry} per local clock hour (in the server's default time
 * zone), keyed by the start of that hour. An entry holds the total number of service calls in the
 * hour and the number of calls in its busiest minute, so both the hourly maximum and the hourly
 * sum divided by 60 are in calls per minute. Entries older than a year and a day are dropped.
 * Calls are counted by {@link ServiceLoadRecorder}, which writes them here.
 */
public class ServiceLoadIndex extends IndexBase implements IGlobalIndex {

	/** How long entries are kept: the longest report span (a year) and a day of margin. */
	private static final long RETENTION_MILLIS = DateUtils.daysToMilliseconds(366);

	/** The name of the store of the entries. */
	private static final String STORE_NAME = "entries";

	/** Guards the read and rewrite of entries; static as the index is created anew on each open. */
	private static final Object UPDATE_LOCK = new Object();

	/** The service load of one local clock hour. */
	public static class ServiceLoadEntry {

		/** The start of the hour (milliseconds since the epoch). */
		private long timestamp;

		/** The number of service calls in the busiest minute of the hour. */
		private int maxServiceCalls;

		/** The number of service calls in the hour. */
		private long sumServiceCalls;

		/** Constructor for deserialization. */
		private ServiceLoadEntry() {
			// Fields are set by Jackson.
		}

		/** Constructor. */
		public ServiceLoadEntry(long timestamp, int maxServiceCalls, long sumServiceCalls) {
			this.timestamp = timestamp;
			this.maxServiceCalls = maxServiceCalls;
			this.sumServiceCalls = sumServiceCalls;
		}

		/** Returns the start of the hour (milliseconds since the epoch). */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the number of service calls in the busiest minute of the hour. */
		public int getMaxServiceCalls() {
			return maxServiceCalls;
		}

		/** Returns the number of service calls in the hour. */
		public long getSumServiceCalls() {
			return sumServiceCalls;
		}
	}

	/**
	 * Returns the entries of the hours starting at or after the timestamp, oldest first. Calls that
	 * {@link ServiceLoadRecorder} counted but has not written yet are included.
	 */
	public List<ServiceLoadEntry> getLoadEntriesSince(long timestamp) throws StorageException {
		// A TreeMap sorts by hour start, which gives the oldest-first order of the result; stored
		// and pending entries of one hour meet on the same key.
		Map<Long, ServiceLoadEntry> entries = new TreeMap<>();
		List<byte[]> values = new ArrayList<>();
		// An empty start key scans the whole store. The filter works on the hour start, so with a
		// timestamp of 10:30 the 10:00 hour is left out even though it runs past 10:30.
		openStore(STORE_NAME).scan(new byte[0], (key, value) -> {
			if (keyToTimestamp(key) >= timestamp) {
				values.add(value);
			}
		});
		for (byte[] value : values) {
			ServiceLoadEntry entry = deserializeValue(value, ServiceLoadEntry.class);
			entries.put(entry.getTimestamp(), entry);
		}
		// Unwritten calls go through the same hourly aggregation, then merge: a stored 10:00 entry
		// with max 5 and sum 100, plus 7 pending calls in minute 10:42, becomes max 7 and sum 107.
		// This read takes no lock.
		for (ServiceLoadEntry pending : aggregateByHour(ServiceLoadRecorder.getPendingCalls()).values()) {
			if (pending.getTimestamp() >= timestamp) {
				entries.merge(pending.getTimestamp(), pending, ServiceLoadIndex::merge);
			}
		}
		return new ArrayList<>(entries.values());
	}

	/**
	 * Adds the calls counted per minute (keyed by the minute's start, milliseconds since the epoch)
	 * to the entries of their hours. A minute's count should be complete: if a minute is added
	 * twice, its calls are summed but its counts are not, for the hour's busiest minute. When an
	 * hour's entry is created, entries past the retention are removed.
	 */
	public void addServiceCalls(Map<Long, Integer> callsPerMinute) throws StorageException {
		// Aggregation happens before the lock is taken, so only the store reads and writes are
		// serialized.
		Map<Long, ServiceLoadEntry> additions = aggregateByHour(callsPerMinute);
		IStore store = openStore(STORE_NAME);
		// The get, merge and put of each hour must not interleave with another writer's, or one
		// writer's sum would overwrite the other's; the static monitor only orders threads of this
		// JVM.
		synchronized (UPDATE_LOCK) {
			boolean createdHour = false;
			for (ServiceLoadEntry addition : additions.values()) {
				byte[] key = timestampToKey(addition.getTimestamp());
				byte[] value = store.get(key);
				ServiceLoadEntry merged = addition;
				// No stored value means the hour is new, and the addition is stored as it is.
				if (value == null) {
					createdHour = true;
				} else {
					merged = merge(deserializeValue(value, ServiceLoadEntry.class), addition);
				}
				store.put(key, serializeValue(merged));
			}
			// Pruning runs only when a new hour appears, roughly once per hour rather than on
			// every flush; the cutoff is measured from the current time, not from the entries'
			// hours.
			if (createdHour) {
				removeEntriesBefore(store, System.currentTimeMillis() - RETENTION_MILLIS);
			}
		}
	}

	/** Sums calls counted per minute into entries per hour, keyed by the hour's start. */
	private static Map<Long, ServiceLoadEntry> aggregateByHour(Map<Long, Integer> callsPerMinute) {
		// Each minute starts as an entry whose max and sum both equal its count, then minutes of
		// one hour merge. For example, 10:05 with 3 calls and 10:20 with 8 give the 10:00 entry
		// max 8 and sum 11. An empty map gives an empty result.
		Map<Long, ServiceLoadEntry> entries = new TreeMap<>();
		for (Map.Entry<Long, Integer> minute : callsPerMinute.entrySet()) {
			long hour = determineHourStart(minute.getKey());
			entries.merge(hour, new ServiceLoadEntry(hour, minute.getValue(), minute.getValue()), ServiceLoadIndex::merge);
		}
		return entries;
	}

	/** Merges two entries of the same hour that cover different minutes. */
	private static ServiceLoadEntry merge(ServiceLoadEntry first, ServiceLoadEntry second) {
		// The first entry's timestamp is kept without comparison, so callers must pass entries of
		// the same hour.
		return new ServiceLoadEntry(first.getTimestamp(), Math.max(first.getMaxServiceCalls(), second.getMaxServiceCalls()),
				first.getSumServiceCalls() + second.getSumServiceCalls());
	}

	/** Removes the entries of the hours starting before the timestamp. */
	private static void removeEntriesBefore(IStore store, long timestamp) throws StorageException {
		// Keys are gathered first and removed after the scan returns, so the store is not changed
		// while it is being scanned.
		List<byte[]> keys = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> {
			if (keyToTimestamp(key) < timestamp) {
				keys.add(key);
			}
		});
		for (byte[] key : keys) {
			store.remove(key);
		}
	}


	/** Returns the start of the local clock hour (server's default zone) that holds the timestamp. */
	private static long determineHourStart(long timestamp) {
		// Truncation happens in local time: at an offset of +05:30, the hour holding 10:50 local
		// starts at 10:00 local, which is 04:30 UTC. In the hour repeated when clocks go back, the
		// two local hours map to different instants and so to separate entries.
		return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.HOURS)
				.toInstant().toEpochMilli();
	}
}
