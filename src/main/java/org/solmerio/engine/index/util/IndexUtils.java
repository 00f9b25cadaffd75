/*
 * Bundles small helpers: building the history access option that reads data as of a commit, and
 * opening two indexes through the schema-aware storage system. Each call works only on its
 * arguments and keeps nothing between calls.
 */
package org.solmerio.engine.index.util;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Helpers for working with indexes. */
public class IndexUtils {

	/** Returns the option that reads the data as of the commit (on its branch, if it has one). */
	public static HistoryAccessOption createReadHistoryAccessOption(CommitDescriptor commit) {
		// A commit without a branch name is read unbranched at its timestamp; otherwise the read
		// is bound to its branch, so the same timestamp on different branches can give different
		// data.
		if (commit.getBranchName() == null) {
			return HistoryAccessOption.readTimestampUnbranched(commit.getTimestamp());
		}
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Opens the index of the server options. */
	public static ServerOptionIndex openServerOptionIndex(SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		// The server option index is opened as a global index, while the repository log file index
		// below is opened as a project index.
		return storageSystem.openGlobalIndex(ServerOptionIndex.class, null);
	}

	/** Opens the index of the files that each commit changed. */
	public static RepositoryLogFileIndex openRepositoryLogFileIndex(SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		return storageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
	}
}
