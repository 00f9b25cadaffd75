/*
 * Serves the finding delta of a path over a time range, either as data or as an SVG badge. Both
 * endpoints share processRequest, which computes an unfiltered delta and then applies the
 * request's filters. When the blacklisting option is anything other than ALL, the delta is rebuilt
 * from blacklist-filtered added, changed-code and removed lists, with a fresh summary, before the
 * other filters run. In every path, numeric-delta-only is applied last, after filtering.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.service.findings.badge.FindingBadgeCreator;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to provide the finding delta for a given path and time range.
 */
@Path("api/projects/{project}/findings/delta")
public class FindingDeltaService extends TimeRangeResourceServiceBase {

	@GET
	@Operation(summary = "Get finding delta",
			description = "Retrieves the finding delta (i.e., the list of newly added and deleted findings) for the given uniform path and time range.",
			tags = {
					"Findings",
					"Delta"
			},
			responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.")
			})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingDelta getFindingDelta(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description = "Indicates whether the result should contain the actual delta findings.")
			@QueryParam("numeric-delta-only") boolean numericDeltaOnly) throws StorageException {

		// The path comes from the time-range parameters, not from a separate parameter.
		return processRequest(timeRangeParameters, filterSettings, numericDeltaOnly,
				timeRangeParameters.getUniformPath());
	}

	/**
	 * Retrieves a badge that shows the count of newly added, unmodified, and deleted findings.
	 */
	@GET
	@Badge
	@Path("badge")
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Get finding delta badge",
			description = "Creates a badge for the finding delta, i.e. for the count of newly added, unmodified, and deleted findings.",
			tags = {
					"Findings",
					"Delta"
			}, responses = {
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getFindingDeltaBadge(@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description = "Indicates whether the result should contain the actual delta findings.")
			@QueryParam("numeric-delta-only") boolean numericDeltaOnly) throws StorageException {

		FindingDelta findingDelta = processRequest(timeRangeParameters, filterSettings, numericDeltaOnly,
				timeRangeParameters.getUniformPath());

		// The badge is built from the same filtered delta that the data endpoint returns.
		return StringUtils.stringToBytes(new FindingBadgeCreator(findingDelta, false).createBadge());
	}

	/**
	 * Retrieves all findings added or deleted between the given start and end timestamp.
	 */
	private FindingDelta processRequest(TimeRangeResourceServiceQueryOptions timeRangeParameters,
			BasicFindingsFilterSettings filterSettings, boolean numericDeltaOnly, UniformPath uniformPath)
			throws StorageException {
		// Missing start and range values, or an end before the start, are the cases the operation
		// documents as 400 responses.
		TimeRange range = createTimeRange(timeRangeParameters);

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(getServiceInfo());
		// Filters are applied after the delta is computed, so this call always produces the full
		// delta for the range.
		FindingDelta findingDelta = FindingDeltaCalculator.computeUnfilteredDelta(uniformPath.toString(),
				range.getStart(), range.getEnd(), calculationInfo, numericDeltaOnly);
		// Any option other than ALL requires dropping blacklisted findings from each list, which
		// means the delta and its summary must be rebuilt.
		if (filterSettings.getBlacklistingOption() != EBlacklistingOption.ALL) {
			return applyBlacklistFilter(findingDelta, calculationInfo, filterSettings, numericDeltaOnly);
		}

		// Without blacklist filtering the delta doesn't have to be re-assembled
		FindingDelta filteredDelta = FindingDeltaCalculator.applyFilter(findingDelta, filterSettings, calculationInfo);
		if (numericDeltaOnly) {
			return FindingDeltaCalculator.getNumericDeltaOnly(filteredDelta);
		}
		return filteredDelta;
	}

	/**
	 * Applies the blacklist filter
	 */
	private FindingDelta applyBlacklistFilter(FindingDelta findingDelta, FindingsCalculationInfo calculationInfo,
			BasicFindingsFilterSettings filterSettings, boolean numericDeltaOnly)
			throws StorageException {
		PairList<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter
				.getBlacklist(getProjectStorageSystem(), determineHistoryOption(filterSettings.getCommit()));
		FindingsBlacklistFilter findingsBlacklistFilter = new FindingsBlacklistFilter(
				filterSettings.getBlacklistingOption(), blackListedEntries);

		// One filter instance is applied to each of the three lists separately. Only the remaining
		// findings are kept, and the blacklist counts are discarded.
		List<TrackedFinding> addedFindings = findingsBlacklistFilter
				.applyBlacklistFilter(findingDelta.getAddedFindings()).getFindings();
		List<TrackedFinding> changedCodeFindings = findingsBlacklistFilter
				.applyBlacklistFilter(findingDelta.getFindingsInChangedCode()).getFindings();
		List<TrackedFinding> removedFindings = findingsBlacklistFilter
				.applyBlacklistFilter(findingDelta.getRemovedFindings()).getFindings();
		// The summary covers the union of all three filtered lists, so it matches the rebuilt
		// delta rather than the unfiltered one.
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(removedFindings);
		allFindings.addAll(changedCodeFindings);
		allFindings.addAll(addedFindings);

		// A numeric-only request skips the summary and passes null to FindingDelta.create.
		List<FindingsSummaryCategoryInfo> findingSummary = null;
		if (!numericDeltaOnly) {
			findingSummary = FindingsSummaryCalculator.createFindingsSummary(allFindings, false, calculationInfo);
		}
		FindingDelta findingDeltaFiltered = FindingDelta.create(addedFindings, changedCodeFindings, removedFindings,
				findingSummary);

		// The remaining filters run on the rebuilt delta. The numeric-only reduction follows, just
		// as it does in the ALL path.
		FindingDelta filteredFindings = FindingDeltaCalculator.applyFilter(findingDeltaFiltered, filterSettings,
				calculationInfo);
		if (numericDeltaOnly) {
			return FindingDeltaCalculator.getNumericDeltaOnly(filteredFindings);
		}
		return filteredFindings;
	}
}
