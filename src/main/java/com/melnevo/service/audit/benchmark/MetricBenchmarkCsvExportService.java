package com.melnevo.service.audit.benchmark;

import com.melnevo.index.utils.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.supercsv.io.CsvListWriter;

/**
 * Returns the benchmark result as CSV.
 */
@Path("api/audit/metric-csv-benchmark")
@SuppressWarnings({"unused", "WeakerAccess"})
public class MetricBenchmarkCsvExportService extends ApiBase {

    /** Parameter name for the list of non-anonymized project that should be compared */
    public static final String PARAM_NAME_PROJECTS = "projects";

    /** Parameter description for the list of non-anonymized project that should be compared */
    public static final String PARAM_DESCRIPTION_PROJECTS = "The non-anonymized projects considered for the benchmark.";

    /** Parameter name for the list of anonymized project that should be compared */
    public static final String PARAM_NAME_ANONYMIZED_PROJECTS = "anonymizedProjects";

    /** Parameter description for the list of anonymized project that should be compared */
    public static final String PARAM_DESCRIPTION_ANONYMIZED_PROJECTS = "The anonymized projects considered for the benchmark.";

    /** Parameter name for the (short) metric name */
    public static final String PARAM_NAME_METRIC_NAME = "metricName";

    /** Parameter description for the (short) metric name */
    public static final String PARAM_DESCRIPTION_METRIC_NAME = "The metric used for the benchmark.";

    /** Returns the CSV file with the benchmark data for the given project IDs */
    @GET
    @RequiresNoPermission(description = "Only projects visible to the user are returned.")
    @Operation(summary = "Get a (partly anonymized) benchmark results for a specific metric", description = "Returns a JSON file with all benchmark results.", tags = "Audit")
    public String getBenchmarkResults(
            @QueryParam(PARAM_NAME_PROJECTS) @Parameter(description = PARAM_DESCRIPTION_PROJECTS) List<String> nonAnonymizedProjectIds,
            @QueryParam(PARAM_NAME_ANONYMIZED_PROJECTS) @Parameter(description = PARAM_DESCRIPTION_ANONYMIZED_PROJECTS) List<String> anonymizedProjectIds,
            @QueryParam(PARAM_NAME_METRIC_NAME) @Parameter(description = PARAM_DESCRIPTION_METRIC_NAME) String metricName)
            throws ServiceException, StorageException {
        // Uses the caller's permissions, so only projects the user may view are exported.
        MetricBenchmarkComputation computationLogic = new MetricBenchmarkComputation(getServiceInfo(),
				getPermissions().getProjectPermissionLookup());
        List<ProjectBenchmarkDownloadService.BenchmarkResult> benchmarkResults = computationLogic
				.getBenchmarkResults(metricName, nonAnonymizedProjectIds, anonymizedProjectIds);
        // There is no header row, only one line per result, in the order the computation returned
        // them.
        return CsvServiceUtils.createCsvString(csvListWriter -> createCsvData(benchmarkResults, csvListWriter));
    }

    /** Fill CSV file contents with the benchmarking data */
    private static void createCsvData(List<ProjectBenchmarkDownloadService.BenchmarkResult> benchmarkResults,
			CsvListWriter csvListWriter)
            throws IOException {
        for (ProjectBenchmarkDownloadService.BenchmarkResult result : benchmarkResults) {
            csvListWriter.write(toCsvColumnValues(result));
        }
    }

    /** Returns a list of strings containing the benchmarking data */
    protected static List<String> toCsvColumnValues(ProjectBenchmarkDownloadService.BenchmarkResult result) throws AssertionError {
        List<String> columnValues = new ArrayList<>();
        columnValues.add(result.getProject());
        // Each result must carry exactly one metric value, either numeric or an assessment.
        // Anything else fails the assertion and the request.
        CCSMAssert.isTrue(result.getDoubleMetricValues().size() + result.getAssessmentMetricValues().size() == 1,
													"None or more than one metric present");
        // A numeric metric gives two columns (project, value). An assessment gives four (project,
        // red, yellow, green counts), so the row width varies by metric type.
        if (!result.getDoubleMetricValues().isEmpty()) {
			columnValues.add(String.valueOf(result.getDoubleMetricValues().values().iterator().next()));
		} else {
			Assessment assessment = result.getAssessmentMetricValues().values().iterator().next();
			columnValues.add(String.valueOf(assessment.getColorFrequency(ETrafficLightColor.RED)));
			columnValues.add(String.valueOf(assessment.getColorFrequency(ETrafficLightColor.YELLOW)));
			columnValues.add(String.valueOf(assessment.getColorFrequency(ETrafficLightColor.GREEN)));
		}
        return columnValues;
    }

}
