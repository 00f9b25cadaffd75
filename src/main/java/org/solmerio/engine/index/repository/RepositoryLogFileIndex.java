/*
 * Stores one serialized RepositoryLogFileEntry per commit and changed file in the "files" store.
 * Each key is branch, padded timestamp and uniform path, so all files of a commit share one key
 * prefix. A read scans that prefix for each commit, narrows the hits to a path or subtree, and
 * deserializes them only after all scans have finished.
 */
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The files that each commit of a project changed, found by commit and path. */
public class RepositoryLogFileIndex extends IndexBase implements IProjectIndex {

	/** Adds the entry, replacing an earlier entry of the same commit and file. */
	public void addEntry(RepositoryLogFileEntry entry) throws StorageException {
		openStore("files").put(StringUtils.stringToBytes(createCommitPrefix(entry.getCommit()) + entry.getUniformPath()),
				serializeValue(entry));
	}

	/** Returns the entries of the commits, commit by commit. */
	public List<RepositoryLogFileEntry> getEntriesByCommits(List<? extends CommitDescriptor> commits)
			throws StorageException {
		return getEntriesByCommitsAndPath(commits, "");
	}

	/** Returns the entries of the commits for the file at the path or the files below it. */
	public List<RepositoryLogFileEntry> getEntriesByCommitsAndPath(List<? extends CommitDescriptor> commits,
			String uniformPath) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			String prefix = createCommitPrefix(commit);
			// The scan prefix includes the path, so "src/a" also yields keys such as "src/ab.c".
			// The check below keeps only "src/a" itself and keys under "src/a/". An empty path
			// keeps every file of the commit.
			openStore("files").scan(StringUtils.stringToBytes(prefix + uniformPath), (key, value) -> {
				String path = StringUtils.bytesToString(key).substring(prefix.length());
				if (uniformPath.isEmpty() || path.equals(uniformPath) || path.startsWith(uniformPath + "/")) {
					values.add(value);
				}
			});
		}
		// Results keep the order of the given commits, and within one commit the order in which
		// the store's scan delivers them.
		List<RepositoryLogFileEntry> entries = new ArrayList<>();
		for (byte[] value : values) {
			entries.add(deserializeValue(value, RepositoryLogFileEntry.class));
		}
		return entries;
	}

	/** Returns the start of the keys of the commit's files. */
	private static String createCommitPrefix(CommitDescriptor commit) {
		// A null branch maps to the same prefix as an empty branch name. The 19-digit zero padding
		// fits every non-negative long, so timestamp 42 becomes 0000000000000000042. The trailing
		// separator divides the timestamp from the path that follows.
		return (commit.getBranchName() == null ? "" : commit.getBranchName()) + "\0"
				+ String.format("%019d", commit.getTimestamp()) + "\0";
	}
}
