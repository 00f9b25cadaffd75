/*
 * Serves the metric benchmark as a JSON file download over the legacy service framework. It reads
 * the metric name and the two project ID lists from the query. It then delegates to
 * MetricBenchmarkComputation with the caller's project permission lookup, so only projects the
 * user may view appear. This mirrors the CSV export endpoint, which uses the same computation but
 * writes CSV rows.
 */
package com.melnevo.service.audit.benchmark;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Returns (partly anonymized) results of the benchmark for a specific metric.
 */
@ASolmeRioService(id = "metric-benchmark", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns (partly anonymized) benchmark results for a specific metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A JSON file with all benchmark results.", description = "The benchmark result.")
@ASolmeRioServiceParameterDocs({
		// All three parameters are declared required for GET.
		@ASolmeRioServiceParameterDoc(name = "projects", methods = EHttpMethod.GET, description = "The non-anonymized projects considered for the benchmark.", required = true),
		@ASolmeRioServiceParameterDoc(name = "anonymizedProjects", methods = EHttpMethod.GET, description = "The anonymized projects considered for the benchmark.", required = true),
		@ASolmeRioServiceParameterDoc(name = "metricName", methods = EHttpMethod.GET, description = "The metric used for the benchmark.", required = true)})
@SuppressWarnings("unused")
public class MetricBenchmarkService extends SolmeRioServiceBase {

	/** Parameter name for the list of non-anonymized project that should be compared */
	public static final String PROJECTS = "projects";

	/** Parameter name for the list of anonymized project that should be compared */
	public static final String ANONYMIZED_PROJECTS = "anonymizedProjects";

	/** Parameter name for the (short) metric that should be compared */
	public static final String METRIC_NAME = "metricName";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The list parameters hold project IDs or aliases. Non-anonymised entries keep their real
		// names, while anonymised ones are renamed by position in the project index.
		String metricName = query.getStringParameter(METRIC_NAME);
		List<String> nonAnonymizedProjectIds = query.getStringListParameter(PROJECTS);
		List<String> anonymizedProjectIds = query.getStringListParameter(ANONYMIZED_PROJECTS);

		// A new computation is built per request so it carries the current caller's permissions.
		MetricBenchmarkComputation computationLogic = new MetricBenchmarkComputation(getServiceInfo(),
																						getPermissions().getProjectPermissionLookup());
		List<ProjectBenchmarkDownloadService.BenchmarkResult> benchmarkResults = computationLogic
				.getBenchmarkResults(metricName, nonAnonymizedProjectIds, anonymizedProjectIds);
		// Results are serialised as a JSON array, with non-anonymised projects first, and sent
		// with a file download header.
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(benchmarkResults),
							  HttpResult.getFileDownloadHeader("benchmark-data", "json"));
	}

}
