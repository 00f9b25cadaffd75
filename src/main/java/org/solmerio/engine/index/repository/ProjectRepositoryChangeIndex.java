/*
 * Keeps one status per project index, namely the branch names seen, those that are live and the
 * default branch, serialized as a whole under a single key of the "status" store. Reads before any
 * write yield an empty status, and each write replaces the whole record, so a change to one field
 * means writing a full new status.
 */
package org.solmerio.engine.index.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** What the analysis last saw of a project's repository: its branches and default branch. */
public class ProjectRepositoryChangeIndex extends IndexBase implements IProjectIndex {

	/** The key of the status. */
	private static final byte[] STATUS_KEY = StringUtils.stringToBytes("status");

	/** Returns the status; an empty one before the first analysis. */
	public ProjectRepositoryStatus getRepositoryStatus() throws StorageException {
		// The store and the key are both named "status"; this is the only record.
		byte[] value = openStore("status").get(STATUS_KEY);
		if (value == null) {
			// Before the first write: empty mutable sets and no default branch.
			return new ProjectRepositoryStatus(new HashSet<>(), new HashSet<>(), null);
		}
		return deserializeValue(value, ProjectRepositoryStatus.class);
	}

	/** Stores the status. */
	public void setRepositoryStatus(ProjectRepositoryStatus status) throws StorageException {
		// put replaces the earlier record whole; no field is merged.
		openStore("status").put(STATUS_KEY, serializeValue(status));
	}

	/** The branches of a repository: all of them, those that still exist, and the default branch. */
	public static class ProjectRepositoryStatus {

		/** The names of all branches ever seen. */
		@JsonProperty("branchNames")
		private final Set<String> branchNames;

		/** The names of the branches that exist now. */
		@JsonProperty("liveBranchNames")
		private final Set<String> liveBranchNames;

		/** The default branch. */
		@JsonProperty("defaultBranchName")
		private final String defaultBranchName;

		/** Constructor. */
		@JsonCreator
		public ProjectRepositoryStatus(@JsonProperty("branchNames") Set<String> branchNames,
				@JsonProperty("liveBranchNames") Set<String> liveBranchNames,
				@JsonProperty("defaultBranchName") String defaultBranchName) {
			// Sets are kept as passed, not copied; null sets would make the getters throw, since
			// copying a null collection fails.
			this.branchNames = branchNames;
			this.liveBranchNames = liveBranchNames;
			this.defaultBranchName = defaultBranchName;
		}

		/** Returns a copy of the names of all branches. */
		public Set<String> getBranchNames() {
			// The copy keeps callers from changing the held set.
			return new HashSet<>(branchNames);
		}

		/** Returns a copy of the names of the live branches. */
		public Set<String> getLiveBranchNames() {
			return new HashSet<>(liveBranchNames);
		}

		/** Returns the default branch. */
		public String getDefaultBranchName() {
			return defaultBranchName;
		}
	}
}
