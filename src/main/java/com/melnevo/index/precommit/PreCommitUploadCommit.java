/*
 * Describes one pre-commit upload as a JSON-mapped value. The full constructor derives the commit
 * on the user's pre-commit branch at the current time, copies the parent commit and turns the file
 * pairs into maps, and the getters return what was set. The no-argument constructor lets JSON fill
 * the fields directly, which leaves the maps and commits null unless the JSON has them.
 */
package com.melnevo.index.precommit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A pre-commit upload of a user: the commit on the user's pre-commit branch (now), its parent
 * commit of the project, and the new, changed and deleted files.
 */
public class PreCommitUploadCommit {

	/** The user. */
	private String user;

	/** The commit on the user's pre-commit branch. */
	private CommitDescriptor commit;

	/** The parent commit. */
	private CommitDescriptor parentCommit;

	/** The contents of the new files by uniform path. */
	private Map<String, String> newFiles;

	/** The contents of the changed files by uniform path. */
	private Map<String, String> changedFiles;

	/** The deleted uniform paths. */
	private List<String> deletedFiles = new ArrayList<>();

	/** Constructor for JSON. */
	protected PreCommitUploadCommit() {
		// set through fields
	}

	/** Constructor; the commit is the user's pre-commit branch at the current time. */
	public PreCommitUploadCommit(String user, ParentedCommitDescriptor parentCommit, PairList<String, String> newFiles,
			PairList<String, String> changedFiles, List<String> deletedFiles) {
		this.user = user;
		// The commit time is the moment this object is built.
		this.commit = new CommitDescriptor(PreCommitUtils.createPrecommitBranchName(user), System.currentTimeMillis());
		// Only the branch name and timestamp of the parent are kept, as a plain CommitDescriptor.
		this.parentCommit = new CommitDescriptor(parentCommit.getBranchName(), parentCommit.getTimestamp());
		this.newFiles = newFiles.toMap();
		this.changedFiles = changedFiles.toMap();
		// The list is copied, so later changes to the caller's list do not reach this upload.
		this.deletedFiles = new ArrayList<>(deletedFiles);
	}

	/** Returns the user. */
	public String getUser() {
		return user;
	}

	/** Returns the commit on the pre-commit branch. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the time of the commit. */
	public long getTimestamp() {
		// Needs commit to be set; an upload read from JSON without a commit throws
		// NullPointerException here.
		return commit.getTimestamp();
	}

	/** Returns the parent commit. */
	public CommitDescriptor getParentCommit() {
		return parentCommit;
	}

	/** Returns the contents of the new files. */
	public Map<String, String> getNewFiles() {
		// The stored map is returned, not a copy.
		return newFiles;
	}

	/** Returns the contents of the changed files. */
	public Map<String, String> getChangedFiles() {
		return changedFiles;
	}

	/** Returns the deleted paths. */
	public List<String> getDeletedFiles() {
		return deletedFiles;
	}
}
