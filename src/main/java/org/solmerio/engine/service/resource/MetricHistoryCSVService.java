/*
 * Renders the metric history of a resource as CSV text, with one line per history entry. process
 * checks read permission and requires the metric-indexes parameter. It then fetches the history
 * through MetricHistoryService.getMetricHistory with the same query and writes each entry's
 * timestamp followed by the values at the requested indexes. Columns follow the order of
 * metric-indexes in the request.
 */
package org.solmerio.engine.service.resource;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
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
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns the metric history of a resource as CSV. */
@ASolmeRioService(id = "metric-history-csv/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the metric history for a resource as CSV.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "text", description = "Returns the history of metric values for the resource given after the slash. The data is to be interpreted with respect to the metrics schema available via the metrics service. ")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "start", description = "The begin of the history range (in milliseconds since 1970). If not provided, begins with first available data."),
		@ASolmeRioServiceParameterDoc(name = "end", description = "The end of the history range (in milliseconds since 1970). If not provided, end with last available data."),
		@ASolmeRioServiceParameterDoc(name = "max-milliseconds", description = "The maximal number of milliseconds of history to return (backwards from the end). If the end timestamp is not defined, the end is fixed at the current date. Default is unlimited."),
		@ASolmeRioServiceParameterDoc(name = MetricHistoryCSVService.METRIC_INDEXES_PARAMETER_NAME, required = true, description = "The index of the metric in the schema for which to retrieve the history") })
public class MetricHistoryCSVService extends SolmeRioServiceBase {

	/** The list of the metric indexes to return as time series */
	static final String METRIC_INDEXES_PARAMETER_NAME = "metric-indexes";

	/** Character used as CSV separator. */
	private static final char SEPARATOR_CHARACTER = ',';

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The trailing slash is stripped after cleaning, so "a/b/" and "a/b" give the same
		// history.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		getPermissions().checkReadCurrentProject();

		query.requireParameter(METRIC_INDEXES_PARAMETER_NAME);
		// Each listed index selects one column; an index listed twice is written twice.
		List<Integer> metricIndexes = query.getIntegerListParameter(METRIC_INDEXES_PARAMETER_NAME);

		// The whole query is handed on, so start, end and max-milliseconds are interpreted by
		// MetricHistoryService rather than here.
		List<MetricTrendEntry> metricHistory = MetricHistoryService.getMetricHistory(query, uniformPath, getProjectStorageSystem(),
				getGlobalStorageSystem(), getUser());

		StringBuilder result = new StringBuilder();

		for (MetricTrendEntry entry : metricHistory) {
			result.append(entry.getTimestamp());
			// The separator after the timestamp is written unconditionally, and the loop below
			// puts separators only between values.
			result.append(SEPARATOR_CHARACTER);
			// Example: with indexes [2, 0], values [5.0, 1.0, 3.0] and timestamp 1000, the row is
			// "1000,3.0,5.0".
			for (int i = 0; i < metricIndexes.size(); i++) {
				if (i != 0) {
					result.append(SEPARATOR_CHARACTER);
				}
				result.append(entry.getValue()[metricIndexes.get(i)]);
			}
			// Every row, including the last, ends with the line separator from StringUtils.
			result.append(StringUtils.LINE_SEPARATOR);
		}

		// The CSV has no header row; columns are identified only by the order of metric-indexes.
		return new HttpResult(EMimeType.CSV, result.toString());
	}

}
