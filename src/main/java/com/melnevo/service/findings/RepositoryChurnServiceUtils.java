/*
 * Assembles the repository churn data for a set of commits. Project indexes are opened from the
 * project storage system, and user aliases are resolved through a lookup built from the global
 * storage system. createRepositoryLogFilter builds the filter that
 * getRepositoryLogEntriesForCommits then takes. That method loads the log entries, resolves their
 * users, filters and sorts them, and swaps each entry's commit for its parented descriptor. It
 * then pairs the entries with the finding churn counts of the same commits.
 */
package com.melnevo.service.findings;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.service.commits.RepositoryLogFilter;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Most of the logic that handles the {@link RepositoryChurnService}. */
public class RepositoryChurnServiceUtils {

	/**
	 * Creates a {@link RepositoryLogFilter} using the storage system for the project and the global storage system
	 *
	 * @param projectStorageSystem storage system for the project.
	 * @param globalStorageSystem global storage system.
	 * @return the {@link RepositoryLogFilter} for future use.
	 * @throws StorageException if an index cannot be accessed.
	 */
	public static RepositoryLogFilter createRepositoryLogFilter(
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The filter receives the commit alert index, the churn count index and an alias lookup;
		// the indexes are opened with a null second argument, as in every other openProjectIndex
		// call here.
		CommitAlertIndex commitAlertsIndex = projectStorageSystem.openProjectIndex(CommitAlertIndex.class, null);
		FindingChurnCountIndex findingChurnCountIndex = projectStorageSystem
				.openProjectIndex(FindingChurnCountIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);

		return new RepositoryLogFilter(findingChurnCountIndex, commitAlertsIndex, userAliasLookup);
	}

	/**
	 * Returns the filtered, sorted log entries together with the finding churn counts of exactly
	 * those entries' commits.
	 */
	public static RepositoryChurnService.RepositoryChurn getRepositoryLogEntriesForCommits(
			RepositoryLogFilter filter, List<? extends CommitDescriptor> relevantCommits,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		FindingChurnCountIndex findingChurnCountIndex = projectStorageSystem
				.openProjectIndex(FindingChurnCountIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);

		RepositoryLogIndex index = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class,
				null);

		List<RepositoryLogEntry> repositoryLogEntries = index.getEntries(relevantCommits);
		List<UserResolvedRepositoryLogEntry> logEntries = UserResolveUtils
				.resolveRepositoryLogEntryUsers(repositoryLogEntries, userAliasLookup);

		List<UserResolvedRepositoryLogEntry> filteredLogEntries = filter.filter(logEntries);
		// Sorting comes before the commits are mapped out, so filteredCommits follows the entries'
		// order position by position, which addParentCommitInformation relies on.
		Collections.sort(filteredLogEntries);

		// This list keeps the entries' original commit descriptors; it is not affected when the
		// entries' commits are replaced in the next step, and these are the commits used for the
		// churn count lookup.
		List<CommitDescriptor> filteredCommits = CollectionUtils
				.map(filteredLogEntries, CommitAssociatedObjectBase::getCommit);

		addParentCommitInformation(projectStorageSystem, filteredLogEntries, filteredCommits);

		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(filteredCommits);
		return new RepositoryChurnService.RepositoryChurn(filteredLogEntries, findingChurnCounts);
	}

	/** Merges the {@link UserResolvedRepositoryLogEntry}s and their respective parented commit descriptors */
	private static void addParentCommitInformation(SchemaAwareStorageSystem projectStorageSystem,
			List<UserResolvedRepositoryLogEntry> logEntries, List<CommitDescriptor> commits)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// setCommit pairs entries and results by position, so the i-th log entry receives the
		// parented descriptor at index i of the lookup for the i-th commit.
		List<ParentedCommitDescriptor> parentedCommits = commitDescriptorIndex.getCommits(commits);
		CollectionUtils.forEach(logEntries, parentedCommits, CommitAssociatedObjectBase::setCommit);
	}

}
