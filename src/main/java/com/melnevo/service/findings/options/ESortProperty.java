package com.melnevo.service.findings.options;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.TrackedFinding;

/** Properties usable for sorting the list of findings. */
public enum ESortProperty {

	/** Sort alphabetically by message */
	MESSAGE {
		@Override
		public Comparator<TrackedFinding> createComparator() {
			// Comparator.comparing calls compareTo on the extracted message, so a finding whose
			// message is null makes this comparator throw NullPointerException.
			return Comparator.comparing(DetachedFinding::getMessage);
		}
	},

	/**
	 * Sort by location. Based on {@link TrackedFinding.TrackedFindingComparator}.
	 */
	LOCATION {
		@Override
		public Comparator<TrackedFinding> createComparator() {
			return new TrackedFinding.TrackedFindingComparator();
		}
	},

	/** Sort by group */
	GROUP {
		@Override
		public Comparator<TrackedFinding> createComparator() {
			return Comparator.comparing(TrackedFinding::getQualifiedGroupName);
		}
	},

	/** Sort by revision in which the finding was introduced */
	BIRTH {
		@Override
		public Comparator<TrackedFinding> createComparator() {
			// The birth commit type must be Comparable for Comparator.comparing to accept it.
			return Comparator.comparing(TrackedFinding::getBirthCommit);
		}
	},

	/**
	 * Sort randomly. Each finding gets a key from a {@link java.util.Random} created along with the comparator.
	 */
	RANDOM {
		@Override
		public Comparator<TrackedFinding> createComparator() {
			// Each createComparator call gets its own Random, so two comparators produce
			// independent orderings.
			Random random = new Random();
			// Each finding keeps one random key, so repeated comparisons stay consistent.
			Map<TrackedFinding, Double> keys = new IdentityHashMap<>();
			return Comparator.comparingDouble(finding -> keys.computeIfAbsent(finding, key -> random.nextDouble()));
		}
	};

	/** The used comparator for this sorting strategy. */
	public abstract Comparator<TrackedFinding> createComparator();

}
