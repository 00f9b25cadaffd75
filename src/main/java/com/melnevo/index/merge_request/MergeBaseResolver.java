/*
 * Computes a merge base over the analyzed commits of the CommitDescriptorIndex. It first resolves
 * both ends to analyzed commits. It then walks the parent links of each end to collect ancestor
 * sets. The newest shared ancestor by timestamp becomes the merge base, and the ancestors the
 * target lacks become the source-only list. Only commits the index returns from getAllCommits are
 * followed past.
 */
package com.melnevo.index.merge_request;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Finds the merge base of two commits in the analyzed commit graph. */
public class MergeBaseResolver {

	/**
	 * Returns the merge base of the source and target (each resolved to the latest analyzed commit at or before it)
	 * with the commits only the source has, or nothing if they have no common ancestor in the analyzed history.
	 */
	public static Optional<MergeBaseInfo> computeMergeBaseInfo(CommitDescriptor source, CommitDescriptor target,
			CommitDescriptorIndex commitIndex) throws StorageException {
		Optional<ParentedCommitDescriptor> sourceCommit = commitIndex.getLatestCommitAtOrBefore(source);
		Optional<ParentedCommitDescriptor> targetCommit = commitIndex.getLatestCommitAtOrBefore(target);
		// If either end has no analyzed commit at or before it, no merge base can be found.
		if (sourceCommit.isEmpty() || targetCommit.isEmpty()) {
			return Optional.empty();
		}
		// Builds a lookup from a plain branch/timestamp descriptor to its parented commit, so that
		// collectAncestors can follow parent descriptors through it.
		Map<CommitDescriptor, ParentedCommitDescriptor> commits = new HashMap<>();
		for (ParentedCommitDescriptor commit : commitIndex.getAllCommits()) {
			commits.put(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()), commit);
		}
		Set<CommitDescriptor> targetAncestors = collectAncestors(targetCommit.get(), commits);
		List<CommitDescriptor> sourceOnly = new ArrayList<>();
		CommitDescriptor mergeBase = null;
		// Example: source S3 has parents S2 then B1 then A0, and target T2 has parents B1 then A0.
		// The source-only commits are S3 and S2, the shared ones are B1 and A0, and B1 wins with
		// the higher timestamp. If the source is itself an ancestor of the target, the list stays
		// empty and the source becomes the merge base.
		for (CommitDescriptor ancestor : collectAncestors(sourceCommit.get(), commits)) {
			if (!targetAncestors.contains(ancestor)) {
				sourceOnly.add(ancestor);
			} else if (mergeBase == null || ancestor.getTimestamp() > mergeBase.getTimestamp()) {
				mergeBase = ancestor;
			}
		}
		// The two ends share no ancestor in the known graph.
		if (mergeBase == null) {
			return Optional.empty();
		}
		// Sorting is needed because HashSet iteration order is arbitrary. The result is newest
		// first by timestamp, not by graph distance.
		sourceOnly.sort(Comparator.comparingLong(CommitDescriptor::getTimestamp).reversed());
		return Optional.of(new MergeBaseInfo(mergeBase, sourceOnly));
	}

	/** Returns the commit and all its ancestors among the known commits. */
	private static Set<CommitDescriptor> collectAncestors(ParentedCommitDescriptor start,
			Map<CommitDescriptor, ParentedCommitDescriptor> commits) {
		Set<CommitDescriptor> ancestors = new HashSet<>();
		Deque<CommitDescriptor> open = new ArrayDeque<>();
		open.add(new CommitDescriptor(start.getBranchName(), start.getTimestamp()));
		while (!open.isEmpty()) {
			CommitDescriptor commit = open.poll();
			// Set.add returns false for a commit already seen, so a commit reached by several
			// paths is expanded only once. A parent missing from the map is kept in the result but
			// not expanded further.
			if (ancestors.add(commit) && commits.containsKey(commit)) {
				for (CommitDescriptor parent : commits.get(commit).getParentCommits()) {
					open.add(new CommitDescriptor(parent.getBranchName(), parent.getTimestamp()));
				}
			}
		}
		return ancestors;
	}
}
