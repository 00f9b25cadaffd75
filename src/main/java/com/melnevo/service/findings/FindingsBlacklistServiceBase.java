/*
 * Reads and changes the finding blacklist for one blacklist type, which each subclass passes in as
 * a fixed value. Reads open the FindingBlacklistIndex at the history option derived from the
 * requested commit and filter its entries by type. Writes go through performBlacklistingOperation.
 * It first checks edit permissions based on each tracked finding's assessment, then turns the
 * request into FindingBlacklistEvents. The events are wrapped in one FindingBlacklistCommit on the
 * target branch at an unused timestamp, and this happens under a shared lock. That commit is
 * written to the staging index, and a FindingBlacklistChangeRetriever trigger is then scheduled
 * for every related project.
 */
package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import javax.ws.rs.BadRequestException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.findings.EFindingBlacklistOperation;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Base for the type-specific blacklist endpoints; index access, the current user and permissions
 * come from ApiBase, and the blacklist type is always supplied by the caller rather than stored
 * here.
 */
public class FindingsBlacklistServiceBase extends ApiBase {

	/** Name of the query parameter that selects the blacklisting operation. */
	public static final String OPERATION_PARAMETER_NAME = "operation";

	/** Error thrown when trying to blacklist on a branch unknown for Melnevo. */
	protected static final String UNKNOWN_BRANCH_ERROR_DESCRIPTION = "Operation is performed on unknown branch.";

	/** Parameter description for the Swagger documentation. */
	protected static final String FINDING_PARAMETER_DESCRIPTION = "Id of the finding the information is requested for.";

	/** Parameter description for the Swagger documentation. */
	protected static final String OPERATION_PARAMETER_DESCRIPTION = "Request operation to perform (e.g. add or remove blacklisting information).";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns list of {@link FindingBlacklistInfo} of specified type at specified commit. */
	protected List<FindingBlacklistInfo> getBlacklistedFindings(UnresolvedCommitDescriptor commit,
			EFindingBlacklistType blacklistType) throws StorageException {
		// All entries at the commit are loaded and then filtered in memory, so the result is empty
		// when no finding of this type is blacklisted.
		List<FindingBlacklistInfo> blacklistInfos = getAllFindingBlacklistInfos(commit);
		return CollectionUtils.filter(blacklistInfos, blacklistInfo -> blacklistInfo.getType() == blacklistType);
	}

	/** Returns list of ids of {@link TrackedFinding} with specified
	 * {@link EFindingBlacklistType} which are blacklisted at specified commit. */
	protected List<String> getBlacklistedFindingIds(UnresolvedCommitDescriptor commit,
			EFindingBlacklistType blacklistType) throws StorageException {
		List<FindingBlacklistInfo> blacklistInfos = getAllFindingBlacklistInfos(commit);
		// Same full load as getBlacklistedFindings, keeping only the finding ids of matching
		// entries.
		return CollectionUtils.filterAndMap(blacklistInfos, blacklistInfo -> blacklistInfo.getType() == blacklistType,
				FindingBlacklistInfo::getFindingId);
	}

	/** Adds/removes supplied findings Ids to/from blacklist category to which this endpoint provides blacklisting
	 * capabilities. */
	protected void performBlacklistingOperation(UnresolvedCommitDescriptor commit,
			EFindingBlacklistOperation operation,
			FindingBlacklistRequestBody findingBlacklistRequestBody,
			EFindingBlacklistType blacklistType)
			throws StorageException, BadRequestException, UnauthorizedException {
		// Both indexes are opened with the same history option, so the permission check and the
		// built events see the state of the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				historyAccessOption);

		// Permissions are checked before any event is built, so a failing check leaves the
		// blacklist unchanged.
		checkEditBlacklistPermissions(trackedFindingsByIdIndex, findingBlacklistRequestBody.getFindingIds());

		// Any value other than ADD, including a missing operation parameter (null), is handled as
		// a removal.
		if (operation == EFindingBlacklistOperation.ADD) {
			addFindingsToBlacklist(commit, findingBlacklistRequestBody, trackedFindingsByIdIndex, blacklistType);
		} else {
			removeFindingsFromBlacklist(commit, findingBlacklistRequestBody.getFindingIds(), blacklistIndex,
					trackedFindingsByIdIndex, blacklistType);
		}
	}

	/** Returns the blacklist info of the given finding at the given commit, or <code>null</code> if it is not
	 * blacklisted. */
	protected UserResolvedFindingBlacklistInfo getBlacklistedFindingInfo(String findingId,
			UnresolvedCommitDescriptor commit) throws StorageException {
		// This opens the index anew on each call; removeFindingsFromBlacklist calls it once per
		// finding id.
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class,
				determineHistoryOption(commit));
		FindingBlacklistInfo info = blacklistIndex.getValue(findingId);
		if (info == null) {
			return null;
		}
		// The raw info is wrapped together with a UserAliasLookup created from the global storage
		// system.
		return new UserResolvedFindingBlacklistInfo(info,
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	private List<FindingBlacklistInfo> getAllFindingBlacklistInfos(UnresolvedCommitDescriptor commit)
			throws StorageException {
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class,
				determineHistoryOption(commit));

		// getAllEntries yields key/value pairs; only the values, the blacklist infos, are kept.
		return blacklistIndex.getAllEntries().extractSecondList();
	}

	private void removeFindingsFromBlacklist(UnresolvedCommitDescriptor commit, List<String> findingIds,
			FindingBlacklistIndex blacklistIndex, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			EFindingBlacklistType blacklistType) throws StorageException, BadRequestException {
		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		// Ids that are not blacklisted are skipped with a warning. A type mismatch throws before
		// the commit is created after the loop, so nothing is removed at all. For example, with
		// ids [a, b] where b has a different type, a stays blacklisted too.
		for (String findingId : findingIds) {
			FindingBlacklistInfo blacklistInfo = getBlacklistedFindingInfo(findingId, commit);
			if (blacklistInfo == null) {
				LOGGER.warn("Request to unblacklist finding " + findingId + ", which is not blacklisted. Skipping");
				continue;
			} else if (blacklistInfo.getType() != blacklistType) {
				String requiredBlacklistTypeName = blacklistType.getReadableName();
				throw new BadRequestException(
						"Finding " + findingId + " is not of " + requiredBlacklistTypeName + " type. This endpoint "
								+ "can only remove findings of " + requiredBlacklistTypeName + " type.");
			}
			// The removed event records the user, the finding's uniform path from the tracked
			// findings index, and the blacklist info stored before removal.
			blacklistEvents.add(FindingBlacklistEvent.createRemovedEvent(findingId, getUser().getUsername(),
					trackedFindingsByIdIndex.getValue(findingId).getLocation().getUniformPath(),
					blacklistIndex.getValue(findingId)));
		}
		// If every id was skipped, a commit with an empty event list is still created and
		// scheduled.
		createBlackListCommitAndSchedule(commit, blacklistEvents);
	}

	private void addFindingsToBlacklist(UnresolvedCommitDescriptor commit,
			FindingBlacklistRequestBody findingBlacklistRequestBody, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			EFindingBlacklistType blacklistType) throws StorageException, BadRequestException {
		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		// The request's info is passed through ensureBlacklistTypeSet before its type is compared
		// with the endpoint's type.
		FindingBlacklistInfo blacklistInfo = FindingBlacklistInfo
				.ensureBlacklistTypeSet(findingBlacklistRequestBody.getBlacklistInfo());
		// One info is shared by all ids in the request, so a type mismatch rejects the whole
		// request before any event is built.
		if (blacklistInfo.getType() != blacklistType) {
			throw new BadRequestException(
					"Trying to add findings to " + blacklistInfo.getType().getReadableName() + " blacklist category. " +
							"This endpoint provides blacklisting capabilities only for findings of "
							+ blacklistType.getReadableName() + " type.");
		}
		for (String findingId : findingBlacklistRequestBody.getFindingIds()) {
			// Each finding gets its own copy of the shared info with its id substituted.
			blacklistEvents.add(FindingBlacklistEvent.createAddedEvent(findingId,
					blacklistInfo.cloneWithNewFindingId(findingId),
					getUser().getUsername(),
					trackedFindingsByIdIndex.getValue(findingId).getLocation().getUniformPath()));
		}
		createBlackListCommitAndSchedule(commit, blacklistEvents);
	}

	private void createBlackListCommitAndSchedule(UnresolvedCommitDescriptor commit,
			List<FindingBlacklistEvent> blacklistEvents) throws BadRequestException, StorageException {
		// A commit given without a branch (or no commit) applies to the default branch.
		String branchName = commit == null ? null : commit.getBranchName();
		if (branchName == null) {
			branchName = getDefaultBranchName();
		}

		// The target branch must already have a commit in the commit descriptor index; otherwise
		// the request fails with 400 and nothing is stored.
		Optional<ParentedCommitDescriptor> latestCommit = openCommitDescriptorIndex()
				.getLatestCommitForBranch(branchName);

		if (!latestCommit.isPresent()) {
			throw new BadRequestException("Performing blacklisting on unknown branch: " + branchName);
		}

		// The lock name is this base class's simple name, so every subclass shares one lock.
		// Holding it across the timestamp search and the store stops two requests from claiming
		// the same timestamp.
		Lock lock = getServiceInfo().getLockProvider()
				.obtainLock(FindingsBlacklistServiceBase.class.getSimpleName());
		lock.lock();
		try {
			// The search starts at the current time in milliseconds. For example, if commits
			// already exist at 1000 and 1001 and the time is 1000, the commit gets timestamp 1002.
			long timestamp = findNextUnusedTimestamp(branchName, DateUtils.getNow().getTime());
			FindingBlacklistCommit findingBlacklistCommit = new FindingBlacklistCommit(
					new CommitDescriptor(branchName, timestamp), blacklistEvents);
			storeFindingBlacklistCommitAndScheduleChangeRetriever(findingBlacklistCommit);
		} finally {
			lock.unlock();
		}
	}

	private void storeFindingBlacklistCommitAndScheduleChangeRetriever(FindingBlacklistCommit findingBlacklistCommit)
			throws StorageException {
		CommitDescriptor blackListCommit = findingBlacklistCommit.getCommit();
		// The staging index reads head but writes at exactly the new commit's branch and
		// timestamp, so the commit info is stored under the name findNextUnusedTimestamp found
		// free.
		FindingBlacklistStagingIndex blacklistStagingIndex = openProjectIndex(FindingBlacklistStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(blackListCommit.getBranchName(),
						blackListCommit.getTimestamp()));
		blacklistStagingIndex.setCommitInfo(findingBlacklistCommit);

		// Scheduling happens only after the commit is stored, so a triggered retriever can find it
		// in staging.
		scheduleChangeRetriever();
	}

	private void scheduleChangeRetriever() throws StorageException {
		String currentProjectId = getServiceInfo().getProjectId();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// A trigger is scheduled for each project that ProjectIndex lists as related to the
		// current one.
		for (String projectId : projectIndex.getRelatedProjects(currentProjectId)) {
			SchedulerCommunicator.scheduleExternallyStartedTrigger(getServiceInfo().getIndexLayer(), projectId,
					FindingBlacklistChangeRetriever.class.getSimpleName());
		}
	}

	private long findNextUnusedTimestamp(String branchName, long timestamp) throws StorageException {
		// The existence check runs against the "finding-blacklist-staging" store of
		// FindingBlacklistStagingIndex.
		IStore blacklistStagingStore = openStoreInProject("finding-blacklist-staging",
				FindingBlacklistStagingIndex.class);
		// Each taken name bumps the timestamp by one millisecond; the loop ends at the first name
		// with no existing commit.
		while (true) {
			String commitName = BranchCommitInfoBasedBranchingLayerBase.createCommitName(branchName, timestamp);
			if (BranchCommitInfoBasedBranchingLayerBase.commitExists(commitName, blacklistStagingStore)) {
				timestamp++;
			} else {
				return timestamp;
			}
		}
	}

	private void checkEditBlacklistPermissions(TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			List<String> findingIds) throws StorageException, UnauthorizedException {
		List<TrackedFinding> findings = trackedFindingsByIdIndex.getValues(findingIds);

		for (TrackedFinding finding : findings) {
			// Only RED and YELLOW findings need an extra permission, and a failing check aborts
			// the whole request. Findings with any other assessment need no check here.
			switch (finding.getAssessment()) {
			case RED:
				getPermissions().checkEditRedBlacklistFindings();
				break;
			case YELLOW:
				getPermissions().checkEditYellowBlacklistFindings();
				break;
			default:
				break;
			}
		}
	}

}
