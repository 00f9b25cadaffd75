/*
 * Result of MergeBaseResolver, serialized by Jackson for MergeBaseCacheIndex. It pairs the merge
 * base with the source-only commits, which the resolver sorts by timestamp, newest first.
 */
package com.melnevo.index.merge_request;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** How a source commit relates to a target commit: their merge base and the commits only the source has. */
public class MergeBaseInfo {

	/** The newest common ancestor of source and target. */
	@JsonProperty("mergeBase")
	private final CommitDescriptor mergeBase;

	/** The ancestors of the source (the source included) that are not ancestors of the target, newest first. */
	@JsonProperty("ancestorsOfSource")
	private final List<CommitDescriptor> ancestorsOfSource;

	/** Constructor. */
	@JsonCreator
	public MergeBaseInfo(@JsonProperty("mergeBase") CommitDescriptor mergeBase,
			@JsonProperty("ancestorsOfSource") List<CommitDescriptor> ancestorsOfSource) {
		this.mergeBase = mergeBase;
		this.ancestorsOfSource = ancestorsOfSource;
	}

	/** Returns the merge base. */
	public CommitDescriptor getMergeBase() {
		return mergeBase;
	}

	/** Returns the commits only the source has, newest first. */
	public List<CommitDescriptor> getAncestorsOfSource() {
		return ancestorsOfSource;
	}

	/** Returns the commits whose changes make up the merge request: those only the source has. */
	@JsonIgnore
	public List<CommitDescriptor> getRelevantCommits() {
		// Returns a fresh copy, so callers may change the list without touching the stored one.
		// @JsonIgnore keeps this getter from becoming an extra "relevantCommits" property in the
		// JSON.
		return new ArrayList<>(ancestorsOfSource);
	}
}
