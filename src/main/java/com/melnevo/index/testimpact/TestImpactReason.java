/*
 * Collects why one test is impacted: two flags fixed at construction and a growing list of method
 * change times with their locations. ImpactedTestsIndex creates it from the last execution result
 * and adds one change per changed covered method. The change reason can then be narrowed to
 * changes after a given time.
 */
package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Why a test must run again: its last execution failed or was skipped, and/or methods it covered changed after its
 * coverage was recorded.
 */
public class TestImpactReason {

	/** Whether the last execution failed or raised an error. */
	private final boolean failReason;

	/** Whether the last execution was skipped or ignored. */
	private final boolean skipReason;

	/** The changes of covered methods: their times and their locations now, or null for deleted methods. */
	private final List<Pair<Long, MethodLocation>> changes = new ArrayList<>();

	/** Constructor. */
	public TestImpactReason(boolean failReason, boolean skipReason) {
		this.failReason = failReason;
		this.skipReason = skipReason;
	}

	/** Adds a change of a covered method at the time; the location is null for a deleted method. */
	public void addChange(long timestamp, MethodLocation location) {
		changes.add(new Pair<>(timestamp, location));
	}

	/** Returns whether there is any reason. */
	public boolean isImpacted() {
		// One change of any time is enough, even one at or before a time later passed to
		// isCodeChangeReasonAfter.
		return failReason || skipReason || !changes.isEmpty();
	}

	/** Returns whether the last execution failed. */
	public boolean isFailReason() {
		return failReason;
	}

	/** Returns whether the last execution was skipped. */
	public boolean isSkipReason() {
		return skipReason;
	}

	/** Returns whether a covered method changed after the time. */
	public boolean isCodeChangeReasonAfter(long timestamp) {
		return changes.stream().anyMatch(change -> change.getFirst() > timestamp);
	}

	/** Returns the locations of the covered methods that changed after the time and still exist. */
	public Set<MethodLocation> getChangedMethodLocations(long timestamp) {
		Set<MethodLocation> locations = new HashSet<>();
		for (Pair<Long, MethodLocation> change : changes) {
			// Changes of deleted methods carry no location and are skipped, so a test can have a
			// change reason and still get an empty set here.
			if (change.getFirst() > timestamp && change.getSecond() != null) {
				locations.add(change.getSecond());
			}
		}
		return locations;
	}
}
