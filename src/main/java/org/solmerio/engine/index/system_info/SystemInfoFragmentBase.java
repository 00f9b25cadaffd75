/*
 * Defines the part shared by every system info fragment: the owning process id, when the fragment
 * was written and how often it is rewritten, plus the liveness rule built from these. Jackson
 * reads and writes the fields directly, ignoring getters and setters, and picks the subclass from
 * the "type" property. Subclasses supply their position, caption and entries. SystemInfoIndex
 * stores the fragments and uses isValid to drop stale ones.
 */
package org.solmerio.engine.index.system_info;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import org.solmerio.lib.commons.date.DateUtils;

/**
 * A section of system information about one process, as stored in the {@link SystemInfoIndex}.
 * The process rewrites its fragments every update interval; a fragment is valid (its process is
 * taken to be alive) until it has missed {@link #MISSED_UPDATES_TOLERATED} updates. Stored as JSON
 * with its fields and a type name; each concrete fragment must be listed here.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = ProcessSystemInfoFragment.class, name = "process"),
		@JsonSubTypes.Type(value = JavaSystemInfoFragment.class, name = "java"),
		@JsonSubTypes.Type(value = OperatingSystemInfoFragment.class, name = "os") })
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
		isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public abstract class SystemInfoFragmentBase {

	/** How many updates in a row a fragment may miss and still be valid. */
	public static final int MISSED_UPDATES_TOLERATED = 2;

	/** The id of the process ("pid@host"). */
	private String processId;

	/** When the fragment was written (milliseconds since the epoch). */
	private long updateTimestamp;

	/** How often the process rewrites the fragment (milliseconds). */
	private long updateIntervalMillis;

	/** Constructor for deserialization. */
	protected SystemInfoFragmentBase() {
		// Fields are set by Jackson.
	}

	/** Constructor. */
	protected SystemInfoFragmentBase(String processId, long updateTimestamp, long updateIntervalMillis) {
		this.processId = processId;
		this.updateTimestamp = updateTimestamp;
		this.updateIntervalMillis = updateIntervalMillis;
	}

	/** Returns the id of the process ("pid@host"). */
	public String getProcessId() {
		return processId;
	}

	/** Returns when the fragment was written (milliseconds since the epoch). */
	public long getUpdateTimestamp() {
		return updateTimestamp;
	}

	/** Returns whether the fragment is still valid at the time, i.e. its process is alive. */
	public boolean isValid(long now) {
		// A fragment stays valid for the tolerated misses plus the regular interval. With a 60,000
		// ms interval that is 3 * 60,000 = 180,000 ms, so a fragment written at 1,000,000 is valid
		// through 1,180,000 inclusive and invalid at 1,180,001. A now earlier than the update time
		// also counts as valid.
		return now - updateTimestamp <= (MISSED_UPDATES_TOLERATED + 1) * updateIntervalMillis;
	}

	/** Returns whether the process rewrites this fragment at least once a day. */
	public boolean isUpdatedAtLeastDaily() {
		// Compares the interval with one day in milliseconds; an interval of exactly one day still
		// counts.
		return updateIntervalMillis <= DateUtils.daysToMilliseconds(1);
	}

	/** Returns the position of the fragment among those of its process (ascending). */
	public abstract int getFragmentOrder();

	/** Returns the caption of the section. */
	public abstract String getFragmentCaption();

	/** Returns the entries of the section, in display order. */
	public abstract List<SystemInfoEntry> convertToKeyValuePairs();
}
