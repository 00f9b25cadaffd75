/*
 * Accepts uploaded working-copy files from a client, stages them on a branch derived from the
 * user's name, and later serves the findings computed for them. processPreCommit resolves the
 * client's base commit to a commit the server knows and checks upload limits. It then rolls the
 * user's pre-commit branch back, sorts supported paths into new, changed and deleted files against
 * that parent, writes them to the staging index and triggers the change retriever.
 * pollPreCommitResults answers 404 until that branch is in live analysis for the staged commit,
 * then returns its finding churn. Because both entry points use the same per-user branch, every
 * new upload first rolls back whatever that user staged before.
 */
package com.melnevo.service.precommit;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Controls pre-commit job that are analysed separate and isolated from normal Melnevo flow
 */
@Path("api/projects/{project}/pre-commit")
public class PreCommitService extends ApiBase implements IPreCommitServiceApi {

	@Override
	public FindingDelta pollPreCommitResults() throws StorageException {
		// The branch comes only from the current user's name, so a poll returns results for
		// whatever this user uploaded last.
		String preCommitBranchName = PreCommitUtils.createPrecommitBranchName(getUser().getUsername());
		return getPreCommitResult(preCommitBranchName);
	}

	@Override
	public Response processPreCommit(UnresolvedCommitDescriptor unresolvedBaseCommit, PreCommitUploadData uploadData)
			throws StorageException {
		// If no known commit lies at or before the given base, getParentCommit throws
		// BadRequestException before any rollback or staging happens.
		ParentedCommitDescriptor parentCommit = getParentCommit(resolve(unresolvedBaseCommit));
		putPreCommitData(parentCommit, uploadData);
		String preCommitBranchName = PreCommitUtils.createPrecommitBranchName(getUser().getUsername());
		// The analysis runs asynchronously, so the client gets 202 Accepted with the branch name
		// as plain text and must poll for the findings.
		return Response.accepted(preCommitBranchName).type(MediaType.TEXT_PLAIN_TYPE).build();
	}

	/**
	 * Throws NotFoundException (HTTP 404) while the upload is not yet analyzed. Once it is, reads
	 * the churn list entry for the staged commit; a missing entry yields an empty delta instead of
	 * an error.
	 */
	private FindingDelta getPreCommitResult(String preCommitBranchName) throws StorageException {
		Optional<? extends CommitDescriptor> commit = getPreCommitIfAnalyzed(preCommitBranchName);
		if (!commit.isPresent()) {
			throw new NotFoundException("Analysis is not finished yet!");
		}
		FindingChurnListIndex churnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
		FindingChurnList churn = churnListIndex.getEntry(commit.get());
		return convertToDelta(churn);
	}

	private Optional<? extends CommitDescriptor> getPreCommitIfAnalyzed(String preCommitBranchName)
			throws StorageException {
		BranchAnalysisStateIndex analysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = analysisStateIndex.getAnalysisState(preCommitBranchName);

		// No recorded state, or any state other than LIVE_ANALYSIS, counts as not finished.
		if (analysisState == null || analysisState.getState() != EAnalysisState.LIVE_ANALYSIS) {
			return Optional.empty();
		}

		// Reads the staging index at the branch head, which holds the most recently staged upload.
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHead(preCommitBranchName));
		PreCommitUploadCommit preCommit = stagingIndex.getCommitInfo();
		// The state's timestamp must equal the staged commit's timestamp. For example, a
		// LIVE_ANALYSIS state at T1 left over from an earlier upload does not count for an upload
		// staged at T2, and polling keeps returning 404 until the state reaches T2.
		if (preCommit == null || preCommit.getCommit().getTimestamp() != analysisState.getTimestamp()) {
			return Optional.empty();
		}

		return Optional.of(preCommit.getCommit());

	}

	/**
	 * A null churn list becomes a delta of three empty lists. Otherwise added findings, findings
	 * in changed code and removed findings are passed through in that order, without a summary.
	 */
	private static FindingDelta convertToDelta(FindingChurnList findingChurn) {
		if (findingChurn == null) {
			return FindingDelta.createWithoutSummary(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}
		return FindingDelta.createWithoutSummary(findingChurn.getAddedFindings(), findingChurn.getFindingsInChangedCode(),
				findingChurn.getRemovedFindings());
	}

	private void putPreCommitData(ParentedCommitDescriptor parentCommit, PreCommitUploadData uploadData) throws StorageException {
		// All limit checks run before anything is rolled back or staged, so a rejected upload
		// leaves the previous staging data untouched.
		List<String> limitViolations = PreCommitLimitsChecker.getLimitViolations(getUser().getUsername(), getServiceInfo()
				.getProjectId(), uploadData, getServiceInfo().getGlobalStorageSystem());
		if (!limitViolations.isEmpty()) {
			// Each violation goes on its own line prefixed with "* "; two violations a and b
			// become "* a" and "* b" on separate lines. They are sent as HTTP 413.
			String violations = StringUtils.prefixLines(StringUtils.concat(limitViolations, StringUtils.LINE_SEPARATOR), "* ", true);
			throw new WebApplicationException(violations, Response.Status.REQUEST_ENTITY_TOO_LARGE);
		}
		prepareDataAndScheduleAnalysis(parentCommit, uploadData);
	}

	/**
	 * prepares analysis for given commit and client
	 * Differentiate between new, changed, deleted files to make later analysis lean
	 */
	private void prepareDataAndScheduleAnalysis(ParentedCommitDescriptor parentCommit, PreCommitUploadData uploadData) throws StorageException {
		// The rollback comes first so that earlier staged data for this user's branch is discarded
		// before the new commit info is written.
		performRollback();
		PairList<String, String> newFiles = new PairList<>();
		PairList<String, String> changedFiles = new PairList<>();
		List<String> deletedFiles = new ArrayList<>();
		Set<ELanguage> supportedLanguages = getSupportedLanguages();
		// Fills the three empty collections above as output parameters; files in unsupported
		// languages end up in none of them.
		determineChangedFiles(uploadData, parentCommit, supportedLanguages, newFiles, changedFiles, deletedFiles);
		PreCommitUploadCommit uploadCommit = new PreCommitUploadCommit(getUser().getUsername(), parentCommit, newFiles, changedFiles, deletedFiles);

		// Writes at the upload commit's own timestamp on its branch; getPreCommitIfAnalyzed later
		// reads the head of that branch and compares this timestamp with the analysis state.
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getCommit()
						.getBranchName(), uploadCommit.getTimestamp()));
		stagingIndex.setCommitInfo(uploadCommit);
		// The trigger is scheduled only after the commit info is stored in the staging index.
		schedulePreCommitUploadChangeRetriever();
	}

	private void performRollback() throws StorageException {
		Map<String, Long> timestampByBranch = new HashMap<>();
		String preCommitBranch = PreCommitUtils.createPrecommitBranchName(getUser().getUsername());
		// Timestamp 1 is the rollback target for the user's pre-commit branch, both in the staging
		// layer and in the scheduled job.
		timestampByBranch.put(preCommitBranch, 1L);

		openBranchingLayerInProject("pre-commit-staging",
				PreCommitUploadStagingIndex.class).performRollback(timestampByBranch);
		// Besides the direct staging rollback, a forced-rollback job is scheduled for the same
		// branch.
		scheduleRollback(new CommitDescriptor(preCommitBranch, 1L), preCommitBranch);
	}

	private void scheduleRollback(CommitDescriptor parentCommit, String branchName) throws StorageException {
		// The job commit lies one step after the given commit. With the commit at timestamp 1 from
		// performRollback, the job runs at timestamp 2.
		CommitDescriptor rollbackCommit = new CommitDescriptor(branchName, parentCommit.getTimestamp() + 1);
		JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectId(), ForceRollbackTrigger.class,
				rollbackCommit, "Scheduled due to pre-commit upload.");
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), rollbackJob);
	}

	private void determineChangedFiles(PreCommitUploadData uploadData, ParentedCommitDescriptor realParent,
									   Set<ELanguage> supportedLanguages, PairList<String, String> newFiles,
									   PairList<String, String> changedFiles, List<String> deletedFiles) throws StorageException {
		// Stored file contents are read at the parent commit's timestamp, so new, changed and
		// deleted are judged against the parent and not the branch head.
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readTimestamp(realParent.getBranchName(), realParent.getTimestamp()));

		// Deleted and uploaded paths are looked up together in one getValues call over their
		// union.
		List<String> allPaths = new ArrayList<>(CollectionUtils.unionSet(uploadData.getDeletedUniformPaths(),
				uploadData.getUniformPathToContentMap().keySet()));
		// Values are paired with paths by position. A null value or a missing key means the file
		// had no stored content at the parent.
		Map<String, BasicTokenElementInfo> existingFiles = PairList.zip(allPaths, contentIndex.getValues(allPaths)).toMap();
		for (String deletedPath : uploadData.getDeletedUniformPaths()) {
			// A path is kept if any language it may belong to is among the project's supported
			// languages.
			if (CollectionUtils.intersectionSet(supportedLanguages, ELanguage.getAllLanguagesForPath(deletedPath)).isEmpty()) {
				// Unsupported
				continue;
			}
			// Deleting a path that had no content at the parent is ignored.
			if (existingFiles.get(deletedPath) != null) {
				deletedFiles.add(deletedPath);
			}
		}
		for (Map.Entry<String, String> entry : uploadData.getUniformPathToContentMap().entrySet()) {
			String path = entry.getKey();
			// Line separators are normalized before the content is compared with the parent's text
			// and before it is staged.
			String content = StringUtils.normalizeLineSeparatorsPlatformIndependent(entry.getValue());

			if (CollectionUtils.intersectionSet(supportedLanguages, ELanguage.getAllLanguagesForPath(path)).isEmpty()) {
				// Unsupported
				continue;
			}
			BasicTokenElementInfo existingContent = existingFiles.get(path);
			// A path absent at the parent counts as new. A path with different text counts as
			// changed. A path with identical text is dropped entirely.
			if (existingContent == null) {
				newFiles.add(path, content);
			} else if (!content.equals(existingContent.getText())) {
				changedFiles.add(path, content);
			}
		}
	}

	private Set<ELanguage> getSupportedLanguages() throws StorageException {
		// Supported languages come from the project's meta index through the analysis profile
		// utilities.
		return AnalysisProfileUtils.getSupportedLanguages(openProjectIndex(MetaIndex.class, null));
	}

	/** Returns the actual parent commit based on melnevo */
	private ParentedCommitDescriptor getParentCommit(CommitDescriptor uploadedParent) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		// The uploaded parent maps to the first commit Melnevo knows at or before it. If there
		// is none, the client gets a BadRequestException.
		Optional<CommitDescriptor> actualParent = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(uploadedParent, 0L);
		// Turns the found commit into its parented descriptor, which serves as the parent of the
		// staged upload.
		return commitDescriptorIndex.getCommit(
				actualParent.orElseThrow(() -> new BadRequestException("Could not find commit in Melnevo for given parent : " + uploadedParent))
		);
	}

	/** Immediately triggers {@link PreCommitUploadChangeRetriever} */
	private void schedulePreCommitUploadChangeRetriever() throws StorageException {
		// The trigger is addressed by the retriever's simple class name.
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getIndexLayer(), getServiceInfo().getProjectId(),
				PreCommitUploadChangeRetriever.class.getSimpleName());
	}
}
