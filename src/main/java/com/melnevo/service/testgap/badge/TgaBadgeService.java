/*
 * Renders the test gap result of a branch or an issue as an SVG badge. GET and POST differ only in
 * where the coverage sources come from, and both lead into one request pipeline. That pipeline
 * checks cross-annotation permissions and returns an unknown-issue badge for an issue ID missing
 * from the issue history index. Otherwise it builds a TGA request and assesses its data. The badge
 * is either a single gray percentage segment with a per-state tooltip or, for format "assessment",
 * proportional segments for tested changes, untested changes, untested additions and unchanged
 * code. The insufficient-rights response is overridden so that callers without access receive a
 * badge image too.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.BadgeData;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;
import com.melnevo.service.testgap.table.TgaAssessment;
import com.melnevo.service.testgap.table.TgaTableService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.badge.BadgeCreatorBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates a TGA badge for the latest commit on the specified branch or an issue.
 */
@Path("api/projects/{project}/test-gaps/badge")
public class TgaBadgeService extends CrossAnnotationServiceBase {

	/**
	 * Cached for at most one unit of the cache annotation, keyed by analysis state and the
	 * request, so a badge refreshes once the analysis moves on.
	 */
	@GET
	@Badge
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get test gap badge", description = "Calculates the test gap badge for the given path "
			+ "or the given issue ID and returns the value as an SVG badge.", tags = { "Test Gap Analysis", "Badge" },
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404",
							description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400",
							description = "Could not determine common merge base.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getTestGapBadge(
			@Parameter(description = "Issue ID to create the test badge for") @QueryParam("issue-id") String issueId,
			@Parameter(description = "Allows to specify badge format") @QueryParam("format") String format,
			@BeanParam CoverageSourceQueryParameters coverageParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		return processRequest(issueId, format, coverageParameters, issueTgaParameters, timeIntervalBasedParameters,
				tgaRequestParameters);
	}

	@POST
	@Badge
	@Operation(summary = "Get test gap badge", description = "Calculates the test gap badge for the given path "
			+ "or the given issue ID and returns the value as an SVG badge.", tags = { "Test Gap Analysis", "Badge" },
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404",
							description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400",
							description = "Could not determine common merge base.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] postTestGapBadge(
			@Parameter(description = "Issue ID to create the test badge for") @QueryParam("issue-id") String issueId,
			@Parameter(description = "Allows to specify badge format") @QueryParam("format") String format,
			@BeanParam CoverageSourceFormParameters coverageParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		return processRequest(issueId, format, coverageParameters, issueTgaParameters, timeIntervalBasedParameters,
				tgaRequestParameters);
	}

	/**
	 * Shared by both endpoints; it rejects unknown issues before any TGA data is fetched.
	 */
	private byte[] processRequest(String issueId, String format, CoverageSourceParameterBase coverageParameters,
								  IssueTgaParameters issueTgaParameters, TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
								  TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		checkCrossAnnotationPermissions(coverageParameters);

		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		// A null issue ID, or the literal "[no-issue]", means the request is not tied to one issue
		// and skips the existence check.
		boolean isSingleIssueRequest = issueId != null && !issueId.equals("[no-issue]");

		// Only single-issue requests are looked up; for example, issue-id "X-1" with no entry in
		// the index yields the unknown-issue badge instead of a percentage.
		if (isSingleIssueRequest && issueHistoryIndex.getById(issueId) == null) {
			return BadgeCreatorBase.createUnknownIssueBadge();
		}

		return createTgaBadge(format, coverageParameters, issueTgaParameters, timeIntervalBasedParameters,
				tgaRequestParameters);
	}

	private byte[] createTgaBadge(String format, CoverageSourceParameterBase coverageSourceParameters,
								  IssueTgaParameters issueTgaParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
								  TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters);
		AssessedTgaData assessedData = request.fetchAndAssessData();
		// The ratio uses the execution-only flag of the request, so it matches the mode that
		// request was built in.
		double tgaRatio = TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), assessedData);

		CounterSet<ETestGapState> tgaStates = TgaAggregationUtils.countStates(assessedData);

		// Each state becomes one line of the form "-<short description>: <count>"; a state counted
		// 3 times yields "-<description>: 3" followed by the line separator.
		StringBuilder tooltip = new StringBuilder();
		for (ETestGapState state : tgaStates.getKeys()) {
			tooltip.append("-");
			tooltip.append(state.getShortDescription());
			tooltip.append(": ");
			tooltip.append(tgaStates.getValue(state));
			tooltip.append(StringUtils.LINE_SEPARATOR);
		}

		BadgeData badgeData = new BadgeData();
		// The request text becomes part of the title, so the badge shows which request it
		// describes.
		badgeData.appendTitle("Test Gap", request.toString());
		// The equals call on the literal is null-safe, so a missing format falls through to the
		// percentage badge; only the exact value "assessment" selects the traffic-light badge.
		if ("assessment".equals(format)) {
			return retrieveAssessmentTgaBadge(badgeData, assessedData);
		}

		// The percentage badge has a single gray segment, and the per-state tooltip is attached to
		// it.
		badgeData.appendSegment(StringUtils.formatAsPercentage(tgaRatio), tooltip.toString(),
				ColorUtils.toHtmlString(Color.GRAY));

		return StringUtils.stringToBytes(new BadgeCreator().createBadge(badgeData));
	}

	/**
	 * Replaces the default insufficient-rights response with a FORBIDDEN response whose body is a
	 * badge, so image consumers still render something.
	 */
	@Override
	protected Response getResultMessageForUserWithInsufficientRights(
			List<String> projectsTheUserIsNotAllowedToAccess) {
		// If badge creation raises InternalServerErrorException, the inherited default message is
		// returned instead.
		try {
			return Response.status(Response.Status.FORBIDDEN).entity(BadgeCreatorBase.createInsufficientRightsBadge())
					.build();
		} catch (InternalServerErrorException e) {
			// fall back to the default message if the badge cannot be created
			return super.getResultMessageForUserWithInsufficientRights(projectsTheUserIsNotAllowedToAccess);
		}
	}

	/**
	 * Converts the traffic-light assessment of the assessed methods into segments whose widths are
	 * proportional to their counts.
	 */
	private static byte[] retrieveAssessmentTgaBadge(BadgeData badgeData, AssessedTgaData assessedData) {
		TgaAssessment assessment = TgaTableService.createTestGapAssessement(assessedData.getMethods());
		Map<String, Integer> colors = assessment.getSerializableValue();

		CounterSet<String> colorCounter = new CounterSet<String>();
		// Colors absent from the assessment map count as zero, so all four keys always exist in
		// the counter.
		colorCounter.inc(ETrafficLightColor.GREEN.name(), extractColorIfDefined(ETrafficLightColor.GREEN.name(), colors));
		colorCounter.inc(ETrafficLightColor.ORANGE.name(), extractColorIfDefined(ETrafficLightColor.ORANGE.name(), colors));
		colorCounter.inc(ETrafficLightColor.RED.name(), extractColorIfDefined(ETrafficLightColor.RED.name(), colors));
		colorCounter.inc("GRAY", extractColorIfDefined("GRAY", colors));

		// When all four counts are zero, a single black message segment is returned; otherwise
		// each width would divide 0.0 by 0 and come out as NaN.
		if (colorCounter.getTotal() == 0) {
			badgeData.appendSegment("No files affected known to melnevo", "BLACK");
			return StringUtils.stringToBytes(new BadgeCreator().createBadge(badgeData));
		}

		// The segment order is fixed: green, orange, red, gray, whatever order the assessment map
		// has.
		appendColoredBadgeSegment(badgeData, ETrafficLightColor.GREEN.name(), "tested changes: ", colorCounter);
		appendColoredBadgeSegment(badgeData, ETrafficLightColor.ORANGE.name(), "untested changes: ", colorCounter);
		appendColoredBadgeSegment(badgeData, ETrafficLightColor.RED.name(), "untested additions: ", colorCounter);
		appendColoredBadgeSegment(badgeData, "GRAY", "unchanged: ", colorCounter);


		return StringUtils.stringToBytes(new BadgeCreator().createBadge(badgeData));
	}

	private static void appendColoredBadgeSegment(BadgeData badgeData, String color, String textPrefix,
												  CounterSet<String> colorCounter) {
		int colorCount = colorCounter.getValue(color);
		// The width is this color's share of the total; with counts 3, 1, 0 and 4, green gets 3 /
		// 8 = 0.375 and the text "tested changes: 3".
		badgeData.appendSegmentWithCustomWidth(((double) colorCount) / colorCounter.getTotal(),
				textPrefix + colorCount, color);
	}

	/**
	 * Also returns 0 when the key is mapped to null, which keeps the unboxing in the return from
	 * failing.
	 */
	private static int extractColorIfDefined(String color, Map<String, Integer> tgaColorMap) {
		if (tgaColorMap.get(color) != null) {
			return tgaColorMap.get(color);
		}

		return 0;
	}
}
