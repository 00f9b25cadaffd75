/*
 * Tracks each user's daily activity per project as timestamps in a change-tracking value index.
 * recordActivity writes an entry or raises its time. getNumberOfUniqueUsers parses every key back
 * into day, project and user to count distinct users over a range. purgeEntriesOlderThan removes
 * entries by their last activity time.
 */
package org.solmerio.engine.service.index;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Records which user looked at which project on which (UTC) day. The key is the day
 * (yyyy-MM-dd), the project id and the user name, joined by slashes (project ids are single URL
 * path segments, so they hold no slash); the value is the time of the user's last activity in the
 * project on that day, in milliseconds since the epoch.
 */
public class ProjectUserActivityIndex extends ChangeTrackingValueIndexBase<Long> implements IGlobalIndex {

	/** Guards the read and rewrite of an entry when an activity is recorded. */
	private static final Object RECORD_LOCK = new Object();

	/** Constructor. */
	public ProjectUserActivityIndex() {
		super(Long.class);
	}

	/** Records that the user was active in the project at the given time. */
	public void recordActivity(String projectId, String userName, Instant time) throws StorageException {
		// The date is taken in UTC, so an activity late in the evening in a zone behind UTC lands
		// on the next UTC day's key.
		String key = time.atOffset(ZoneOffset.UTC).toLocalDate() + "/" + projectId + "/" + userName;
		// The static monitor makes the read and the write one step for all instances in this JVM.
		// An older time never replaces a newer one, so recordings that arrive out of order keep
		// the latest.
		synchronized (RECORD_LOCK) {
			Long last = getValue(key);
			if (last == null || last < time.toEpochMilli()) {
				setValue(key, time.toEpochMilli());
			}
		}
	}

	/**
	 * Returns the number of users, other than the excluded ones, who were active in any of the
	 * projects on a day that overlaps the time from start (inclusive) to end (exclusive).
	 */
	public Integer getNumberOfUniqueUsers(List<String> projects, Instant start, Instant end, Set<String> excludedUsers)
			throws StorageException {
		Set<String> users = new HashSet<>();
		for (String key : getAllKeys()) {
			// The limit of 3 keeps a user name that contains slashes whole in the third part.
			String[] parts = key.split("/", 3);
			Instant dayStart = LocalDate.parse(parts[0]).atStartOfDay(ZoneOffset.UTC).toInstant();
			// A day counts if its span from midnight to the next midnight overlaps the range; for
			// a range from noon to noon the next day, both days match.
			if (projects.contains(parts[1]) && !excludedUsers.contains(parts[2]) && dayStart.isBefore(end)
					&& dayStart.plus(1, ChronoUnit.DAYS).isAfter(start)) {
				users.add(parts[2]);
			}
		}
		return users.size();
	}

	/** Removes the entries whose last activity was before the given time. */
	public void purgeEntriesOlderThan(Instant threshold) throws StorageException {
		List<String> outdatedKeys = new ArrayList<>();
		PairList<String, Long> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			// The last activity decides, not the day: an entry whose day starts before the
			// threshold but whose last activity is after it is kept.
			if (entries.getSecond(i) < threshold.toEpochMilli()) {
				outdatedKeys.add(entries.getFirst(i));
			}
		}
		// Nothing is removed when no entry is outdated.
		if (!outdatedKeys.isEmpty()) {
			removeValues(outdatedKeys);
		}
	}
}
