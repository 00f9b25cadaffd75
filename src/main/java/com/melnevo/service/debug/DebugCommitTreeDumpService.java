/*
 * Opens the project's commit descriptor index and prints a header with the project id, the commit
 * count and the default branch. It then prints one line per commit, in the order getAllCommits
 * returns them, with the commit and each of its parents rendered by format.
 */
package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Dumps the commit tree of a project as text: a header, then one line per commit with its
 * parents ("main:2000 <- main:1000, feature:1500"), by branch and oldest first.
 */
public class DebugCommitTreeDumpService {

	/**
	 * Writes the commit tree of the project whose storage system is given. With readable dates,
	 * every timestamp is followed by its date in UTC (ISO-8601).
	 */
	public static void generateDump(CommitResolvingStorageSystem storageSystem, boolean withReadableDates,
			PrintWriter outputWriter) throws StorageException {
		CommitDescriptorIndex index = storageSystem.openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> commits = index.getAllCommits();
		String defaultBranchName = index.getDefaultBranchName();
		outputWriter.println("Commit tree of project " + storageSystem.getProjectId() + ": " + commits.size()
				+ " commits, default branch " + (defaultBranchName == null ? "(none)" : defaultBranchName));
		for (ParentedCommitDescriptor commit : commits) {
			String parents = commit.getParentCommits().stream().map(parent -> format(parent, withReadableDates))
					.collect(Collectors.joining(", "));
			// A root commit has an empty parent list, which joins to "", so it is shown as "(no
			// parent)".
			if (parents.isEmpty()) {
				parents = "(no parent)";
			}
			outputWriter.println(format(commit, withReadableDates) + " <- " + parents);
		}
	}

	/** Formats the commit, with its date if asked for. */
	private static String format(CommitDescriptor commit, boolean withReadableDates) {
		if (!withReadableDates) {
			return commit.toString();
		}
		// Instant prints UTC in ISO-8601, so a timestamp of 2000 ms appends "
		// (1970-01-01T00:00:02Z)".
		return commit + " (" + Instant.ofEpochMilli(commit.getTimestamp()) + ")";
	}
}
