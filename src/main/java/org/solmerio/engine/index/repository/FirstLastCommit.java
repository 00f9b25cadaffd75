/*
 * Picks the smallest and largest commit of a list under CommitDescriptor's own ordering, scanning
 * the list once for each.
 */
package org.solmerio.engine.index.repository;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** The first and the last of a list of commits, by time. */
public class FirstLastCommit {

	/** The first commit. */
	public final CommitDescriptor firstCommit;

	/** The last commit. */
	public final CommitDescriptor lastCommit;

	/** Constructor. */
	private FirstLastCommit(CommitDescriptor firstCommit, CommitDescriptor lastCommit) {
		this.firstCommit = firstCommit;
		this.lastCommit = lastCommit;
	}

	/** Returns the first and last of the commits, or null if there are none. */
	public static FirstLastCommit extractFromList(List<CommitDescriptor> commits) {
		if (commits == null || commits.isEmpty()) {
			return null;
		}
		// Null or empty input gives null rather than an object with null fields; for a single
		// commit both fields refer to it.
		return new FirstLastCommit(Collections.min(commits), Collections.max(commits));
	}
}
