package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for delta analysis services.
 */
public abstract class DeltaAnalysisServiceBase extends TimeRangeResourceServiceBase {

	/**
	 * Returns the commits between start and end commit that have touched the selected file or one of its contained
	 * files, sorted and without duplicates.
	 */
	protected List<CommitDescriptor> getRelevantCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		// The end commit is mapped to an actual commit no earlier than the start timestamp. If
		// none exists, no commits can be relevant.
		Optional<CommitDescriptor> actualEndCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(endCommit,
				startCommit.getTimestamp());

		if (!actualEndCommit.isPresent()) {
			return Collections.emptyList();
		}

		// Only the first-parent history from the actual end commit back to the start timestamp is
		// searched.
		List<CommitDescriptor> commits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(
				actualEndCommit.get(),
				startCommit.getTimestamp());

		// Paths are resolved at both commits and united, so a file found at only one of them still
		// contributes its commits.
		Set<String> uniformPaths = resolveArchitecturePath(startCommit, endCommit, uniformPath);
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (String path : uniformPaths) {
			// A commit that touched several of the paths yields several entries here.
			logFileEntries.addAll(logFileIndex.getEntriesByCommitsAndPath(commits, path));
		}

		// Duplicates from multiple paths are removed after mapping to commits. The result follows
		// the natural ordering of CommitDescriptor.
		return logFileEntries.stream().map(CommitAssociatedObjectBase::getCommit).sorted().distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Finds the architecture free path for both end and start commit. Should be used for filtering the commit history
	 * in event that architecture is activated.
	 */
	private Set<String> resolveArchitecturePath(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {

		return CollectionUtils.unionSet(getArchitectureFreePathsInBranch(startCommit, uniformPath),
				getArchitectureFreePathsInBranch(endCommit, uniformPath));
	}

	/** Returns a list of architecture free paths at the given branch and timestamp for the given base path. */
	private List<String> getArchitectureFreePathsInBranch(CommitDescriptor commit,
			String uniformPath) throws StorageException {
		// Paths are resolved as of the commit's branch and timestamp, then copied into a new list.
		return new ArrayList<>(ArchitectureMetricsUtils
				.getArchitectureFreeSourcePaths(uniformPath, getProjectStorageSystem(),
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())));
	}

}
