/*
 * Value type for a commit: an optional branch plus a millisecond timestamp, with a marker
 * timestamp that stands for the branch head. It turns into the "branch:timestamp" text used by
 * services and query parameters, into JSON, and into neighbouring commits one millisecond apart.
 * Equality, hashing and the natural order all use both fields, while BY_TIMESTAMP_COMPARATOR
 * orders by time alone.
 */
package org.solmerio.engine.index.shared;

import java.util.Objects;

import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A commit, or a point in time, of a project: a branch (null for unbranched data) and a
 * timestamp in milliseconds. The timestamp {@link HistoryAccessOption#HEAD} stands for the head of
 * the branch. Two descriptors are equal if branch and timestamp are equal.
 */
public class CommitDescriptor implements Comparable<CommitDescriptor> {

	/** The branch, or null for unbranched data. */
	private final String branchName;

	/** The timestamp in milliseconds. */
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public CommitDescriptor(@JsonProperty("branchName") String branchName, @JsonProperty("timestamp") long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns a descriptor of the head of the branch. */
	public static CommitDescriptor latestOnBranch(String branchName) {
		// Only the marker timestamp makes this descriptor a head; isHeadCommit and toString
		// recognise a head by that value.
		return new CommitDescriptor(branchName, HistoryAccessOption.HEAD);
	}

	/** Returns a descriptor without a branch. */
	public static CommitDescriptor createUnbranchedDescriptor(long timestamp) {
		return new CommitDescriptor(null, timestamp);
	}

	/** Returns the form of the commit that services take as parameter "t": branch, colon and timestamp. */
	public String toServiceCallFormat() {
		// Gives the same text as toString, e.g. "main:1000" or "main:HEAD".
		return toString();
	}

	/** Returns the commit as JSON. */
	public String toJson() {
		return org.solmerio.engine.commons.util.JsonUtils.serializeToJSON(this);
	}

	/** Returns the commit on the same branch one millisecond later. */
	public CommitDescriptor cloneWithIncrementedTimestamp() {
		// Keeps the branch and adds one to whatever timestamp is held, e.g. main:1000 becomes
		// main:1001.
		return new CommitDescriptor(branchName, timestamp + 1);
	}

	/** Returns the branch, or null for unbranched data. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp in milliseconds; {@link HistoryAccessOption#HEAD} for a branch head. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether this stands for the head of the branch. */
	@JsonIgnore
	public boolean isHeadCommit() {
		return timestamp == HistoryAccessOption.HEAD;
	}

	/** Branch and timestamp are compared; subclasses add no identity. */
	@Override
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(other instanceof CommitDescriptor)) {
			return false;
		}
		CommitDescriptor commit = (CommitDescriptor) other;
		// Objects.equals treats two null branches as equal, so two unbranched descriptors with the
		// same timestamp are equal.
		return timestamp == commit.timestamp && Objects.equals(branchName, commit.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal descriptors get the same hash.
		return Objects.hash(branchName, timestamp);
	}

	/** Returns the commit as a URL-encoded query parameter value ("branch:timestamp"). */
	public String toEncodedQueryParam() {
		// Encodes the toString text as UTF-8 form data, so the colon becomes %3A and a space in a
		// branch name becomes "+".
		return java.net.URLEncoder.encode(toString(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Orders commits by their timestamps alone. */
	public static final java.util.Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = java.util.Comparator
			.comparingLong(CommitDescriptor::getTimestamp);

	/** Orders by timestamp, then by branch (no branch first). */
	@Override
	public int compareTo(CommitDescriptor other) {
		// Example: main:1000 sorts before dev:2000 because time comes first; at equal times an
		// unbranched 1000 comes before dev:1000, and dev:1000 comes before main:1000 by string
		// order.
		int result = Long.compare(timestamp, other.timestamp);
		if (result != 0) {
			return result;
		}
		return Objects.compare(branchName, other.branchName,
				java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()));
	}

	/** Returns "branch:timestamp", without the branch if there is none, with "HEAD" for a head. */
	@Override
	public String toString() {
		// An unbranched descriptor gives just the number, e.g. "1000", and the head of main gives
		// "main:HEAD"; the head is detected by comparing the value, not by calling isHeadCommit.
		return (branchName == null ? "" : branchName + ":")
				+ (timestamp == HistoryAccessOption.HEAD ? "HEAD" : String.valueOf(timestamp));
	}

	/** Returns the commit on the same branch one millisecond earlier. */
	public CommitDescriptor cloneWithDecrementedTimestamp() {
		// Mirror of cloneWithIncrementedTimestamp: main:1000 becomes main:999, and the branch is
		// kept.
		return new CommitDescriptor(branchName, timestamp - 1);
	}
}
