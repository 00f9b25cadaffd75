/*
 * A plain value object that pairs a commit descriptor with its events. The staging index
 * serializes it, and the retriever replays its events in list order.
 */
package com.melnevo.index.blacklisting;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** The blacklist changes of one request, at the commit (branch and time) they apply at. */
public class FindingBlacklistCommit {

	/** The commit. */
	private CommitDescriptor commit;

	/** The changes. */
	private List<FindingBlacklistEvent> events = new ArrayList<>();

	/** Constructor for JSON. */
	protected FindingBlacklistCommit() {
		// set through fields
	}

	/** Constructor. */
	public FindingBlacklistCommit(CommitDescriptor commit, List<FindingBlacklistEvent> events) {
		this.commit = commit;
		// The list is kept as given, not copied. The no-argument constructor starts with an empty
		// list that deserialization may replace.
		this.events = events;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the changes. */
	public List<FindingBlacklistEvent> getEvents() {
		return events;
	}
}
