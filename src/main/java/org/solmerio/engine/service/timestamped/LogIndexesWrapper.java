/*
 * Reads several log indexes, one per project, as a single log and keeps only entries whose level
 * is at or above a minimum. getShortLogs gathers matching entries from every index and every
 * allowed level, then sorts them by time and cuts out the requested page. getDetailedLog asks the
 * indexes in order for one timestamp. getFrequencies counts entries per project and level. Level
 * filtering always goes through getLevels. For worker logs, a map of digest indexes keyed by the
 * same project names is purged after entries are deleted.
 */
package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.LogIndexBase.EIndexLogLevel;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.logs.LogFilteringParams;
import org.solmerio.engine.service.logs.ProjectLogLevelFrequencies;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Several log indexes, each under the name of its project ("" for the global one), read as one
 * log of the entries at or above a minimum level.
 *
 * @param <S>
 *            the short form of the entries
 * @param <D>
 *            the detailed form of the entries
 */
public class LogIndexesWrapper<S extends ShortLogEntryBase, D extends DetailedLogEntryBase> {

	/** The log indexes by project. */
	private final PairList<String, ? extends LogIndexBase<S, D>> indexes;

	/** The digest indexes by project, of worker logs; empty for other logs. */
	private final Map<String, WorkerLogDigestIndexBase> digestIndexes;

	/** The lowest level of the entries read. */
	private final ELogLevel minLogLevel;

	/** Constructor. */
	public LogIndexesWrapper(PairList<String, ? extends LogIndexBase<S, D>> indexes, ELogLevel minLogLevel) {
		// Other logs have no digests, so an empty immutable map makes every digest lookup in
		// deleteAllEntries return null.
		this(indexes, Map.of(), minLogLevel);
	}

	/** Constructor for worker logs, whose digests are kept in step when entries are deleted. */
	public LogIndexesWrapper(PairList<String, ? extends LogIndexBase<S, D>> indexes,
			Map<String, WorkerLogDigestIndexBase> digestIndexes, ELogLevel minLogLevel) {
		this.indexes = indexes;
		this.digestIndexes = digestIndexes;
		this.minLogLevel = minLogLevel;
	}

	/** Returns the entries that pass the filter, ordered by time, the page the parameters select. */
	public List<S> getShortLogs(LogFilteringParams params) throws StorageException {
		Pattern filterPattern = params.getFilterPattern();
		List<S> entries = new ArrayList<>();
		for (int i = 0; i < indexes.size(); i++) {
			// Each index is queried once per allowed level, so the entries arrive grouped by
			// project and level, not in time order.
			for (ELogLevel level : getLevels()) {
				for (S entry : indexes.getSecond(i).getEntries(EIndexLogLevel.fromLogLevel(level), params.getAfter(),
						params.getBefore())) {
					// The time window is applied by the index query, while the filter pattern is
					// checked here, entry by entry, after reading.
					if (LogFilteringParams.matches(entry, filterPattern)) {
						entries.add(entry);
					}
				}
			}
		}
		Comparator<S> byTime = Comparator.comparingLong(ShortLogEntryBase::getTimestamp);
		// Sorting after collection merges all the per-index and per-level lists into one time
		// order. List.sort is stable, so entries with equal timestamps keep their collected order,
		// and reversing the comparator gives newest first.
		entries.sort(params.isNewestFirst() ? byTime.reversed() : byTime);
		// Start and max are clamped so that any values give a valid sublist. Example: with 10
		// entries, start 8 and max 5 give from 8 and to min(13, 10) = 10, so two entries. A
		// negative start counts as 0, and a start past the end gives an empty page.
		int from = Math.min(Math.max(params.getStart(), 0), entries.size());
		int to = Math.min(from + Math.max(params.getMax(), 0), entries.size());
		// A copy is returned because subList is only a view of the local list.
		return new ArrayList<>(entries.subList(from, to));
	}

	/** Returns the detailed entry with the timestamp at or above the minimum level, or null. */
	public D getDetailedLog(long timestamp) throws StorageException {
		for (int i = 0; i < indexes.size(); i++) {
			// The first index that has an entry at the timestamp at or above the minimum level
			// wins. An entry below that level is skipped, and the later indexes are still asked.
			D entry = indexes.getSecond(i).getDetailedEntry(timestamp);
			if (entry != null && entry.getLevel().ordinal() >= minLogLevel.ordinal()) {
				return entry;
			}
		}
		return null;
	}

	/** Returns the number of entries of each level at or above the minimum level, by project. */
	public List<ProjectLogLevelFrequencies> getFrequencies() throws StorageException {
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		for (int i = 0; i < indexes.size(); i++) {
			// The project name, the first element of each pair, labels the counts.
			ProjectLogLevelFrequencies frequencies = new ProjectLogLevelFrequencies(indexes.getFirst(i));
			for (ELogLevel level : getLevels()) {
				frequencies.setFrequency(level,
						indexes.getSecond(i).getEntries(EIndexLogLevel.fromLogLevel(level), 0, Long.MAX_VALUE).size());
			}
			result.add(frequencies);
		}
		return result;
	}

	/** Deletes all entries of all levels, and the digests of the deleted worker log entries. */
	@SuppressWarnings("unchecked")
	public void deleteAllEntries() throws StorageException {
		for (int i = 0; i < indexes.size(); i++) {
			indexes.getSecond(i).deleteAllEntries();
			// Digest indexes are looked up by the same project name, and projects without one skip
			// the purge.
			WorkerLogDigestIndexBase digestIndex = digestIndexes.get(indexes.getFirst(i));
			if (digestIndex != null) {
				// A digest index is registered only for worker logs, so this index holds worker
				// entries. The purge runs after deleteAllEntries, so it sees the index already
				// emptied.
				digestIndex.purgeRemovedEntries((LogIndexBase<ShortWorkerLog, DetailedWorkerLog>) indexes.getSecond(i));
			}
		}
	}

	/** Returns the levels read, lowest first. */
	private List<ELogLevel> getLevels() {
		List<ELogLevel> levels = new ArrayList<>();
		for (ELogLevel level : ELogLevel.values()) {
			// Ordinals give the order, so the minimum level and every constant declared after it
			// are kept.
			if (level.ordinal() >= minLogLevel.ordinal()) {
				levels.add(level);
			}
		}
		// Unmodifiable, so callers can only iterate the levels.
		return Collections.unmodifiableList(levels);
	}
}
