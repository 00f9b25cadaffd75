/*
 * Keeps a commit-issue relation in two stores that mirror each other: "by-issue" maps an issue id
 * to the commits naming it, and "by-commit" maps a commit key to its issue ids. addCommitIssues
 * writes both, so a lookup in either direction reads one store. Commits are identified by branch
 * name and timestamp only.
 */
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Which commits name which issues (by id in their messages), both ways. */
public class RepositoryCommitIssueMappingIndex extends IndexBase implements IProjectIndex {

	/** The store of the commits of each issue. */
	private static final String BY_ISSUE = "by-issue";

	/** The store of the issues of each commit. */
	private static final String BY_COMMIT = "by-commit";

	/** Records that the commit names the issues. */
	public void addCommitIssues(CommitDescriptor commit, List<String> issueIds) throws StorageException {
		// readIssues returns a fixed-size list, so it is copied into an ArrayList before
		// appending.
		List<String> known = readIssues(commit);
		List<String> all = new ArrayList<>(known == null ? List.of() : known);
		for (String issueId : issueIds) {
			// Checking against all, which grows inside the loop, skips ids already known and
			// repeats within issueIds: known ["A"] with input ["A", "B", "B"] gives ["A", "B"],
			// and only B's list gains the commit.
			if (!all.contains(issueId)) {
				all.add(issueId);
				List<CommitDescriptor> commits = new ArrayList<>(getCommitsForIssue(issueId));
				commits.add(commit);
				// Each issue's whole commit list is rewritten, written as a list and read back as
				// an array.
				openStore(BY_ISSUE).put(StringUtils.stringToBytes(issueId), serializeValue(commits));
			}
		}
		// This write happens even when nothing was new; empty issueIds for an unseen commit store
		// an empty list, after which readIssues yields that list instead of null.
		openStore(BY_COMMIT).put(commitKey(commit), serializeValue(all));
	}

	/** Returns the commits that name the issue, in the order they were recorded (empty if none). */
	public List<CommitDescriptor> getCommitsForIssue(String issueId) throws StorageException {
		byte[] value = openStore(BY_ISSUE).get(StringUtils.stringToBytes(issueId));
		if (value == null) {
			return new ArrayList<>();
		}
		// Copied into an ArrayList so the caller, and addCommitIssues, can append.
		return new ArrayList<>(Arrays.asList(deserializeValue(value, CommitDescriptor[].class)));
	}

	/** Returns the commits that name each of the issues, by issue id (an empty set for an issue without any). */
	public SetMap<String, CommitDescriptor> getCommitsForIssues(List<String> issueIds) throws StorageException {
		SetMap<String, CommitDescriptor> commits = new SetMap<>();
		for (String issueId : issueIds) {
			// A repeated issue id only adds the same commits again under one key.
			commits.addAll(issueId, getCommitsForIssue(issueId));
		}
		return commits;
	}

	/** Returns the issue ids that each commit names, in order; null for a commit without any. */
	public List<List<String>> getIssuesForCommits(List<CommitDescriptor> commits) throws StorageException {
		List<List<String>> issues = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			// Results line up by position with the commits; a commit never recorded gives null,
			// and the lists returned are fixed-size.
			issues.add(readIssues(commit));
		}
		return issues;
	}

	/** Returns the issue ids of the commit, or null. */
	private List<String> readIssues(CommitDescriptor commit) throws StorageException {
		byte[] value = openStore(BY_COMMIT).get(commitKey(commit));
		if (value == null) {
			return null;
		}
		return Arrays.asList(deserializeValue(value, String[].class));
	}

	/** Returns the key of a commit. */
	private static byte[] commitKey(CommitDescriptor commit) {
		// The NUL character keeps branch and timestamp apart, so branch "a1" at 2 and branch "a"
		// at 12 get different keys; two commits on one branch with one timestamp share a key.
		return StringUtils.stringToBytes(commit.getBranchName() + "\0" + commit.getTimestamp());
	}
}
