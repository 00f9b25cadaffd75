/*
 * Serves finding-detail slides for a report: a GET returns a slide with default settings, and a
 * POST, allowed only for users who may edit the report, turns the request parameters into render
 * data. The POST path resolves the requested branch to its head commit at the current time and
 * reads the tracked finding by id at that commit. It then loads the log entry of the commit that
 * introduced or removed the finding, and the formatted code of the file that holds it. An unknown
 * finding id yields a result with an empty message and no finding or log entry, rather than an
 * error.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.FindingDetailSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SelfContainedFinding;
import com.melnevo.index.quality_report.slides.WrappedLogEntry;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Collections;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * API endpoint class for {@link FindingDetailSlide}.
 */
@Path("api/reports/{reportId}/slides/")
public class FindingsDetailSlideService extends SlideServiceBase {

	/**
	 * Provide a {@link FindingDetailSlide} with default settings
	 */
	@GET
	@Path("finding-detail-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric bar chart slide", tags = {
			"Slides", "Reporting" })
	public FindingDetailSlide getFindingDetailSlide() {
		// The defaults are whatever the no-argument constructor of FindingDetailSlide sets; no
		// project data is read, so no permission is required.
		return new FindingDetailSlide();
	}

	/**
	 * Returns a {@link FindingDetailSlide.FindingDetailSlideResult} based on the parameters of the request
	 */
	@POST
	@Path("finding-detail-slide")
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId", permissions = EBasicPermission.EDIT)
	@Operation(summary = "Returns a FindingDetailSlideResult based on the parameters of the request", tags = {
			"Slides", "Reporting" })
	public FindingDetailSlide.FindingDetailSlideResult createFindingDetailResult(
			SlideRenderRequestContent<FindingDetailSlide.FindingDetailSlideParameters> requestContent)
			throws BadRequestException, StorageException, UnauthorizedException {

		// All loading is delegated, and the declared exceptions from project resolution and index
		// access pass through to the caller unchanged.
		return loadRenderData(requestContent);
	}

	/**
	 * Creates the rendering data for the {@link FindingDetailSlide}.
	 * <p>
	 * Fetches the code snippet, the log entry, and the finding itself
	 */
	private FindingDetailSlide.FindingDetailSlideResult loadRenderData(
			SlideRenderRequestContent<FindingDetailSlide.FindingDetailSlideParameters> request)
			throws StorageException, BadRequestException, UnauthorizedException {
		ProjectBranchPath projectBranchPath = request.getParameters().getProjectBranchPath();
		// Every later index read in this method and its helpers goes through the storage info
		// obtained here.
		IStorageInfo projectStorageInfo = resolveProjectAndReturnLocalStorageInfo(projectBranchPath);

		// The commit is built for the requested branch at the current time, so the finding is read
		// as it stands at the branch head now, not at a report baseline or end time.
		UnresolvedCommitDescriptor unresolvedCommit = ReportUtils.buildCommit(projectBranchPath.getBranch(),
				DateUtils.getNow().getTime());
		// The commit descriptor index is handed to resolve as a lambda, opened without a history
		// option, instead of being opened here.
		CommitDescriptor commitOnBranchAtHead = UnresolvedCommitDescriptorUtils.resolve(unresolvedCommit,
				() -> projectStorageInfo.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class,
						null));
		// Reading at the resolved commit's branch and timestamp pins both the findings index and
		// the code lookup to the same point in history.
		HistoryAccessOption accessAtBranchHead = HistoryAccessOption.readTimestamp(
				commitOnBranchAtHead.getBranchName(),
				commitOnBranchAtHead.getTimestamp());
		TrackedFindingsByIdIndex findingsIndex = projectStorageInfo.getProjectStorageSystem().openProjectIndex(
				TrackedFindingsByIdIndex.class, accessAtBranchHead);

		TrackedFinding trackedFinding = findingsIndex.getValue(request.getParameters().getFindingId());

		// A missing finding gives an empty message, a null finding and log entry, and an empty
		// code range, so the slide still has data to render.
		if (trackedFinding == null) {
			return new FindingDetailSlide.FindingDetailSlideResult(
					"", null, null, commitOnBranchAtHead,
					new FindingDetailSlide.CodeRange("", ""));
		} else {

			// Only reached with a non-null finding, so the null branch inside
			// loadIntroductionOrDeathLogEntry is never taken from here.
			UserResolvedRepositoryLogEntry logEntry = loadIntroductionOrDeathLogEntry(
					projectStorageInfo,
					trackedFinding);
			// The code is read at the branch head with the same access as the finding, even when
			// the log entry points to an older birth or death commit.
			FormattedTokenElementInfo formattedContent = loadCodeForFinding(trackedFinding, projectStorageInfo,
					accessAtBranchHead);

			SelfContainedFinding selfContainedFinding = SelfContainedFinding.from(trackedFinding, formattedContent);

			// The code range comes from the request parameters unchanged; it is not derived from
			// the finding's location.
			return new FindingDetailSlide.FindingDetailSlideResult(
					trackedFinding.getMessage(), selfContainedFinding, new WrappedLogEntry(logEntry),
					commitOnBranchAtHead, request.getParameters().getCodeRange());
		}
	}

	/**
	 * Get the formatted code around the finding's location. Makes use of the {@link TokenElementService}
	 */
	private FormattedTokenElementInfo loadCodeForFinding(TrackedFinding trackedFinding,
														 IStorageInfo projectStorageInfo,
														 HistoryAccessOption historyAccessOption)
			throws StorageException {

		// Opens the "content" token element index at the caller's history point, keyed by uniform
		// path.
		TokenElementIndex index = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		// The lookup uses only the uniform path of the finding's location, so the element covers
		// the whole file the finding sits in.
		TokenElementInfo content = index.getValue(trackedFinding
				.getLocation()
				.getUniformPath());
		return TokenElementService
				.createFormattedElementInfo(content, historyAccessOption,
						projectStorageInfo.getProjectStorageSystem());
	}

	/**
	 * Return the repository log entry of the birth or death commit of the finding, depending on whether the finding is
	 * currently in the system
	 */
	private UserResolvedRepositoryLogEntry loadIntroductionOrDeathLogEntry(IStorageInfo projectStorageInfo,
																		   TrackedFinding finding) throws StorageException {
		if (finding == null) {
			return null;
		} else {
			// The repository log index is opened without a history option, unlike the findings and
			// code indexes.
			RepositoryLogIndex repoLogIndex = projectStorageInfo.getProjectStorageSystem().openProjectIndex(
					RepositoryLogIndex.class,
					null);
			// A death commit takes precedence, so a finding that was removed shows the commit that
			// removed it, and one still present shows the commit that introduced it.
			if (finding.getDeathCommit() != null) {
				return userResolveEntry(repoLogIndex.getEntry(finding.getDeathCommit()));
			} else {
				return userResolveEntry(repoLogIndex.getEntry(finding.getBirthCommit()));
			}
		}
	}

	/**
	 * Resolves a repository log entry.
	 */
	private UserResolvedRepositoryLogEntry userResolveEntry(RepositoryLogEntry entry) throws StorageException {
		// A commit absent from the log index yields null here, which loadRenderData then passes
		// into its WrappedLogEntry.
		if (entry == null) {
			return null;
		}

		// A fresh alias lookup is built from the global storage system on each call; the resolver
		// works on lists, so the single entry goes in as a one-element list and its only result
		// comes back through get(0).
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return UserResolveUtils.resolveRepositoryLogEntryUsers(Collections.singletonList(entry), userAliasLookup)
				.get(0);
	}

}
