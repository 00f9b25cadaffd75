/*
 * Exposes issue queries over REST. The list endpoint runs a query string, or takes every issue id
 * when the query is empty. It then filters the issues, resolves their assignees and returns
 * shallow views together with a count and the elapsed time. Two trend endpoints compute the same
 * trend series and return it either as parallel JSON arrays or as a CSV download. Parsing and
 * compilation errors from the list endpoint become 400 responses whose body is a
 * QueryParserFailure that marks the character range of the offending text. The nested classes are
 * the JSON payloads.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.utils.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.supercsv.io.CsvListWriter;

/**
 * Service class for querying the issue index.
 */
@Path("api/projects/{project}/issues/query")
public class IssueQueryService extends IssueServiceBase {
	/**
	 * Request parameter name shared by the list endpoint, the trend endpoint and the CSV download
	 * endpoint.
	 */
	public static final String QUERY_PARAMETER = "query";

	/**
	 * Performs the issue query and returns only a shallow view of the matching issues instead of the full
	 * issue payload.
	 */
	@GET
	@Operation(
			summary = "Perform issue query",
			description = "Retrieves the size and list of issues for the query.",
			tags = "Issues",
			responses = {
					@ApiResponse(responseCode = "400", content = @Content(mediaType = "application/json", schema = @Schema(implementation = QueryParserFailure.class)), description = "Could not process query.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public QueryResult performIssueQuery(
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam(QUERY_PARAMETER) String query,
			@BeanParam IssueServiceQueryOptions parameters)
			throws StorageException {
		// The start time is taken before querying, so the reported queryTime covers the query, the
		// filters and the alias resolution.
		long start = System.nanoTime();
		List<String> issueIds;
		// An empty query does not go to the query engine; it selects every key in the issue index
		// instead.
		if (!query.isEmpty()) {
			try {
				// The query path returns ids sorted by CollectionUtils.sort, while the empty-query
				// path keeps the index's key order.
				issueIds = querySortedIds(query);
			} catch (QueryParsingException e) {
				// The 400 body carries the message and token position, so a client can highlight
				// the failing part of the query.
				throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
						.entity(getFailureFromParsingException(e, query)).build());
			} catch (QueryCompilationException e) {
				throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
						.entity(getFailureFromCompilationException(e, query)).build());
			}
		} else {
			issueIds = openProjectIndex(IssueIndex.class, null).getAllKeys();
		}
		// The filter options from the bean parameters are applied by the base class to the id list
		// gathered above.
		List<MelnevoIssue> issues = applyIssueFilters(issueIds, parameters);
		List<UserResolvedMelnevoIssue> userResolvedIssues = getUserResolvedIssues(issues);
		double queryTime = getQueryTime(start);
		// resultSize counts the ids before applyIssueFilters runs, so it can be larger than the
		// number of issues in the payload.
		return new QueryResult(issueIds.size(), userResolvedIssues, queryTime);
	}

	@GET
	@Path("trend")
	@Operation(
			summary = "Perform issue trend query",
			description = "Retrieves the issue trend for the query.",
			tags = "Issues",
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not process query.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public QueryTrendResult performTrendQuery( @Parameter(description = "Issue query") @QueryParam(QUERY_PARAMETER) @DefaultValue("") String query) throws StorageException {
			// An absent query defaults to "", and that value is passed to getTrend unchanged.
			return new QueryTrendResult(getTrend(query));
	}

	@GET
	@Path("trend/download")
	@Operation(
			summary = "Get issue trend",
			description = "Downloads issue trend data.",
			tags = "Issues",
			responses = {
					@ApiResponse(responseCode = "400", description = "Could not process query.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response getIssuesCsv(@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam(QUERY_PARAMETER) String query) throws StorageException {
			// The trend is computed before the CSV text is built, and that text is built before
			// the download response is created.
			PairList<Long, Double> trend = getTrend(query);
			// The download file name is the project id followed by "-issue-query-result.csv".
			return ResponseUtils.getFileDownloadResponse(
					CsvServiceUtils.createCsvString(csvListWriter -> sendIssueTrendDataToCsvWriter(trend, csvListWriter)),
					MoreMediaTypes.TEXT_CSV_TYPE, getServiceInfo().getProjectId() + "-issue-query-result.csv");
	}

	private PairList<Long, Double> getTrend(String queryString) throws StorageException {
		// Fixed bounds are passed instead of caller-supplied ones; the result is a list of
		// (timestamp, value) pairs.
		return IssueMetricQueryUtils
				.getIssueTrend(getProjectStorageSystem(), getGlobalStorageSystem(), queryString, 0L,
						Long.MAX_VALUE - 1,
						getUser());
	}

	private List<UserResolvedMelnevoIssue> getUserResolvedIssues(List<MelnevoIssue> issues)
			throws StorageException {
		// A single alias lookup is created per request and shared by every issue mapped below.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return CollectionUtils.map(issues, issue -> new UserResolvedMelnevoIssue(issue, userAliasLookup));
	}


	private static double getQueryTime(long start) {
		// Converts nanoseconds to seconds; for example, 250,000,000 ns gives 0.25.
		return (System.nanoTime() - start) / 1E9;
	}

	/** Retrieves the display info from an QueryParsingException. */
	private static QueryParserFailure getFailureFromParsingException(QueryParsingException e, String queryString) {
		// Both positions stay null when the exception has no token, and they are serialized as
		// null.
		Integer startPosition = null;
		Integer endPosition = null;
		if (e.getToken()
			 .isPresent()) {
			startPosition = e.getToken()
						 .get()
						 .getPosition();
			String text = e.getToken()
						   .get()
						   .getText();
			// The end position is exclusive. Example: the token "AND" at position 5 gives the
			// range 5 to 8.
			endPosition = startPosition + text.length();
		}
		return new QueryParserFailure(e.getMessage(), startPosition, endPosition, queryString);
	}

	/** Retrieves the display info from an QueryCompilationException. */
	private static QueryParserFailure getFailureFromCompilationException(QueryCompilationException e, String queryString) {
		String text = e.getText();
		// Uses the first place the failing text occurs in the query. Example: text "foo" in
		// "a=foo" gives the range 2 to 5, and a later repeat of the same text would not be
		// reported.
		Integer startPosition = queryString.indexOf(text);
		Integer endPosition = startPosition + text.length();
		return new QueryParserFailure(e.getMessage(), startPosition, endPosition, queryString);
	}

	private List<String> querySortedIds(String queryString)
			throws StorageException, QueryParsingException, QueryCompilationException {
		List<String> issueIds = IssueMetricQueryUtils
				.runIssueQueryNow(queryString, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		return CollectionUtils.sort(issueIds);
	}

	/** Writes the given issue trend as CSV with a date column and an issue count column. */
	private static void sendIssueTrendDataToCsvWriter(PairList<Long, Double> trendList,
													  CsvListWriter csvListWriter) throws IOException {
		// Writes a two-column header; after it, each trend point becomes one row.
		csvListWriter.writeHeader("date", "issue-count");
		// The pattern includes the time of day, and the formatter uses the JVM default time zone.
		// A new instance is made on each call because SimpleDateFormat keeps mutable state.
		SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		for (Pair<Long, Double> entry : trendList) {
			// The count is truncated to an int by intValue, so 3.7 is written as 3.
			csvListWriter
					.write(dateOnlyFormat.format(entry.getFirst()),
							entry.getSecond()
								 .intValue());
		}
	}

	/**
	 * Data about the failure of parsing or compiling an issue query, including the position of the offending
	 * text within the query.
	 */
	@ExportToTypeScript
	public static class QueryParserFailure {
		@JsonProperty("message")
		private final String message;

		@JsonProperty("startPosition")
		private final Integer startPosition;

		@JsonProperty("endPosition")
		private final Integer endPosition;

		@JsonProperty("query")
		private final String query;

		public QueryParserFailure(String message, Integer startPosition, Integer endPosition, String query) {
			this.message = message;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			this.query = query;
		}
	}

	@ExportToTypeScript
	public static class ShallowIssue {

		@JsonProperty("id")
		private final String id;
		@JsonProperty("subject")
		private final String subject;
		@JsonProperty("url")
		private final String url;
		@JsonProperty("assignee")
		private final String assignee;
		@JsonProperty("status")
		private final String status;
		@JsonProperty("resolvedAssignee")
		private final User resolvedAssignee;

		/**
		 * Copies only the display fields; resolvedAssignee is the user that the alias lookup
		 * resolved for the assignee.
		 */
		public ShallowIssue(UserResolvedMelnevoIssue issue) {
			this.id = issue.getId();
			this.subject = issue.getSubject();
			this.url = issue.getUrl();
			this.assignee = issue.getAssignee();
			this.status = issue.getStatus();
			this.resolvedAssignee = issue.getResolvedAssignee();
		}
	}

	@ExportToTypeScript
	private static class QueryResult {
		@JsonProperty("resultSize")
		private final int resultSize;

		/**
		 * The list is created when the field is declared and filled once in the constructor with
		 * one ShallowIssue for each resolved issue.
		 */
		@JsonProperty("issues")
		private final List<ShallowIssue> issues = new ArrayList<>();

		@JsonProperty("queryTime")
		private final double queryTime;

		private QueryResult(int resultSize, List<UserResolvedMelnevoIssue> issues, double queryTime) {
			this.resultSize = resultSize;
			this.issues.addAll(CollectionUtils.map(issues, ShallowIssue::new));
			this.queryTime = queryTime;
		}
	}

	@ExportToTypeScript
	private static class QueryTrendResult {
		@JsonProperty("trendTimestamps")
		private final List<Long> trendTimestamps = new ArrayList<>();

		@JsonProperty("trendValues")
		private final List<Double> trendValues = new ArrayList<>();


		/**
		 * Splits the pair list into two parallel arrays, so index i in both arrays describes the
		 * same trend point.
		 */
		private QueryTrendResult(PairList<Long, Double> trend) {
			for (int i = 0; i < trend.size(); i++) {
				trendTimestamps.add(trend.getFirst(i));
				trendValues.add(trend.getSecond(i));
			}
		}
	}
}
