/*
 * Caches issue-to-commit lookups of a RepositoryCommitIssueMappingIndex in a HashMap, so each
 * issue id costs one index read however often it is requested. preload only calls
 * getCommitsForIssue for each id, which fills the map ahead of later calls.
 */
package org.solmerio.engine.index.repository;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** The commits of a set of issues, read once from the {@link RepositoryCommitIssueMappingIndex}. */
public class RepositoryCommitIssueMappingIndexCache {

	/** The commits by issue id. */
	private final Map<String, List<CommitDescriptor>> commitsByIssue = new HashMap<>();

	/** The index. */
	private final RepositoryCommitIssueMappingIndex index;

	/** Constructor. */
	public RepositoryCommitIssueMappingIndexCache(RepositoryCommitIssueMappingIndex index) {
		this.index = index;
	}

	/** Reads the commits of the issues. */
	public void preload(Collection<String> issueIds) throws StorageException {
		for (String issueId : issueIds) {
			getCommitsForIssue(issueId);
		}
	}

	/** Returns the commits that name the issue. */
	public List<CommitDescriptor> getCommitsForIssue(String issueId) throws StorageException {
		List<CommitDescriptor> commits = commitsByIssue.get(issueId);
		// On a miss the index is read once and the result is stored. Every later caller gets the
		// same list instance, so changing that list changes what the cache hands out.
		if (commits == null) {
			commits = index.getCommitsForIssue(issueId);
			commitsByIssue.put(issueId, commits);
		}
		return commits;
	}
}
