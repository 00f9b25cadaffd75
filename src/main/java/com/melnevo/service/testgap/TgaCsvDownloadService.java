/*
 * Exports a test gap analysis result as a downloadable CSV with one row per assessed method. The
 * GET and POST endpoints differ only in how coverage source parameters arrive (query string versus
 * form body), and both feed processDownloadRequest. That method checks cross-annotation
 * permissions, builds a TGA request, fetches and assesses its data, and hands writeTestGapCsv to
 * the CSV utility as a writer callback. Each row carries a link into the web UI, built by
 * createLinkToFile from the instance base URL, the server URL prefix, the project and the
 * request's index access commit.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.utils.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.supercsv.io.CsvListWriter;

/**
 * Generates a method level list of coverage issues as a CSV file for a given timestamp and path.
 */
@Path("api/projects/{project}/test-gaps.csv")
public class TgaCsvDownloadService extends CrossAnnotationServiceBase {

	/**
	 * Fallback for a missing base URL. Its trailing slash keeps the following path separated, and
	 * because it is non-empty it passes the assertion in createLinkToFile.
	 */
	private static final String UNCONFIGURED_BASE_URL = "<unconfigured baseUrl>/";
	/**
	 * Column titles for the CSV header. The fourth column uses either the test state title or the
	 * execution state title, depending on whether the request is execution-only.
	 */
	private static final String CSV_HEADER_TEST_STATE = "Test State";
	private static final String CSV_HEADER_EXECUTION_STATE = "Execution State";
	private static final String CSV_HEADER_METHOD_NAME = "Method Name";
	private static final String CSV_HEADER_METHOD_REGION = "Method Region";
	private static final String CSV_HEADER_UNIFORM_PATH = "Uniform Path";
	private static final String CSV_HEADER_FILE_NAME = "File Name";
	private static final String CSV_HEADER_LINK = "Link";

	/** Returns the CSV data. */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Download test gap data", description = "Downloads test gap information as a CSV file", tags = {
			"Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response getTestGapData(@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam IssueTgaParameters issueTgaParameters) throws StorageException {
		return processDownloadRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters);
	}

	/**
	 * this endpoint should only be used if the maximum length of the excepted query parameters exceeds (or might
	 * exceed) the maximum length of a GET request
	 */
	@POST
	@Operation(summary = "Download test gap data", description = "Downloads test gap information as a CSV file", tags = {
			"Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
					@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
					@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
					@ApiResponse(responseCode = "400", description = "Could not determine common merge base.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response postTestGapData(@BeanParam CoverageSourceFormParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters, @BeanParam IssueTgaParameters issueTgaParameters)
			throws StorageException {
		return processDownloadRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters);
	}

	private Response processDownloadRequest(CoverageSourceParameterBase coverageSourceParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaRequestParameters,
			IssueTgaParameters issueTgaParameters) throws StorageException {
		// The permission check comes first, before the request is built or any data is fetched.
		checkCrossAnnotationPermissions(coverageSourceParameters);
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters);

		// Assessment happens eagerly here, before the CSV string is produced, so a
		// StorageException from fetching is thrown by this method rather than from inside the
		// writer callback.
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();
		// The download file name reflects the mode: "execution" for execution-only requests,
		// otherwise "testgaps". The response utility receives it together with the CSV media type.
		String filename = "testgaps";
		if (request.isExecutionOnly()) {
			filename = "execution";
		}
		// The lambda writes into the writer that CsvServiceUtils supplies. It uses the request's
		// index access commit as the commit that every row's link points to.
		return ResponseUtils.getFileDownloadResponse(
				CsvServiceUtils.createCsvString(
						csvListWriter -> writeTestGapCsv(csvListWriter,
								assessedTestGapData, request.isExecutionOnly(), request.getIndexAccessCommit())),
				MoreMediaTypes.TEXT_CSV_TYPE, filename);
	}

	/** Writes the assessed method data into the given CsvListWriter. */
	private void writeTestGapCsv(CsvListWriter csvListWriter, AssessedTgaData assessedTestGapData,
			boolean isExecutionOnly, CommitDescriptor endCommit) throws IOException, StorageException {
		// create a custom header
		String forthColumnName = CSV_HEADER_TEST_STATE;
		if (isExecutionOnly) {
			forthColumnName = CSV_HEADER_EXECUTION_STATE;
		}

		// The header has six columns, and each row written below must keep the same order: uniform
		// path, method name, region, state, file name, link.
		csvListWriter.writeHeader(new String[] { CSV_HEADER_UNIFORM_PATH, CSV_HEADER_METHOD_NAME,
				CSV_HEADER_METHOD_REGION, forthColumnName, CSV_HEADER_FILE_NAME, CSV_HEADER_LINK });

		// sort methods by uniform path, then by method name
		List<AssessedTgaData.AssessedMethodData> sortedMethods = CollectionUtils.sort(
				assessedTestGapData.getMethods(),
				AssessedTgaData.AssessedMethodData.UNIFORM_PATH_COMPARATOR
						.thenComparing(AssessedTgaData.AssessedMethodData.METHOD_NAME_COMPARATOR));
		// uses the base url of the Melnevo instance for instance identification
		String baseUrl = BaseUrlOption.getBaseUrl(getGlobalStorageSystem());

		// An empty base URL is replaced by the placeholder, so rows still get a link instead of
		// tripping the non-empty assertion.
		if (StringUtils.isEmpty(baseUrl)) {
			baseUrl = UNCONFIGURED_BASE_URL;
		}
		// Rows follow the sorted order, so methods of the same file appear together, ordered by
		// method name.
		for (AssessedTgaData.AssessedMethodData method : sortedMethods) {
			ETestGapState nodeState = method.getTestGapState();
			String methodName = method.getMethodName();
			// The file name column is derived from the uniform path by UniformPathUtils, while the
			// first column keeps the full path.
			String shortName = UniformPathUtils.getElementName(method.getLocation().getUniformPath());
			// The start of the method's region becomes the link's offset parameter.
			String linkToFile = createLinkToFile(baseUrl, method.getLocation().getUniformPath(),
					method.getLocation().getRegion().getStart(), endCommit);
			csvListWriter.write(method.getLocation().getUniformPath(), methodName,
					method.getLocation().getRegion().toString(), nodeState.getShortDescription(), shortName,
					linkToFile);
		}
	}

	/**
	 * Builds base + optional prefix + "/" + "metrics.html#/" + project + "/" + encoded path +
	 * "?t=" + encoded commit + "&offset=" + offset. For example, base B/, prefix p, project demo,
	 * path src/Foo.java and offset 120 give
	 * B/p/metrics.html#/demo/src%2FFoo.java?t=...&offset=120.
	 */
	private String createLinkToFile(String baseUrl, String uniformPath, int offset, CommitDescriptor commitDescriptor)
			throws UnsupportedEncodingException {
		CCSMAssert.isNotEmpty(baseUrl, "'baseUrl' must not be empty");

		StringBuilder link = new StringBuilder();
		// the url prefix is inserted immediately before the "metrics.html" path,
		// meaning that both baseUrl and urlPrefix are effectively concatenated
		// and used as base URL
		link.append(baseUrl);
		String urlPrefix = getServiceInfo().getServerConfiguration()
				.getUrlPrefix();
		// Without a URL prefix nothing is added, so metrics.html follows the base URL directly.
		if (!StringUtils.isEmpty(urlPrefix)) {
			link.append(urlPrefix).append("/");
		}
		// URLEncoder turns the path's slashes into %2F, so the whole uniform path stays a single
		// segment. The commit is added in its own encoded query form under parameter t.
		link.append("metrics.html#/").append(getServiceInfo().getProjectId()).append("/")
				.append(URLEncoder.encode(uniformPath, FileSystemUtils.UTF8_ENCODING)).append("?")
				.append("t")
				.append("=").append(commitDescriptor.toEncodedQueryParam()).append("&offset=")
				.append(offset);
		return link.toString();
	}

}
