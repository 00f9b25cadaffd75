/*
 * Carries a commit's branch and timestamp plus the ordered list of its parents, built once in the
 * constructor and read-only afterwards. Each parent is flattened to a plain descriptor, so no
 * parent carries parents of its own.
 */
package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A commit together with its parent commits; the first parent is the one on the same line of
 * history, further parents are merged in. Equality is that of {@link CommitDescriptor}.
 */
public class ParentedCommitDescriptor extends CommitDescriptor {

	/** The parents, in order; empty for a first commit. */
	private final List<CommitDescriptor> parentCommits;

	/** Constructor. The parents are kept as plain descriptors; null means none. */
	@JsonCreator
	public ParentedCommitDescriptor(@JsonProperty("branchName") String branchName,
			@JsonProperty("timestamp") long timestamp,
			@JsonProperty("parentCommits") List<CommitDescriptor> parentCommits) {
		super(branchName, timestamp);
		List<CommitDescriptor> parents = new ArrayList<>();
		if (parentCommits != null) {
			for (CommitDescriptor parent : parentCommits) {
				// Rebuilding each parent as a plain descriptor drops any subclass state; for
				// example, a parent that is itself parented loses its own parent list. A null
				// element throws here.
				parents.add(new CommitDescriptor(parent.getBranchName(), parent.getTimestamp()));
			}
		}
		this.parentCommits = Collections.unmodifiableList(parents);
	}

	/** Returns the parents, first parent first; empty for a first commit. */
	public List<CommitDescriptor> getParentCommits() {
		return parentCommits;
	}
}
