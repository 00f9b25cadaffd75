/*
 * Serves the JavaScript error logs of one project over REST. Each endpoint opens a fresh
 * LogIndexesWrapper through openJavascriptErrorLogIndexes and either hands it to a LogServiceUtils
 * helper (listing, detail lookup, frequencies, download) or calls deleteAllEntries on it. No state
 * is kept between calls, and the index is resolved again on every request. The minimum level is
 * always JavaScriptErrorIndex.JS_LOG_LEVEL, so the warning and error variants forward to the
 * all-logs endpoints and return the same result.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

@Path("api/projects/{project}/logs/javascript-errors")
public class JavascriptErrorsProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/** {@inheritDoc} */
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs.", tags = "Logging")
	@Override
	public List<ShortJavaScriptErrorLog> getAllShortLogs(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// The wrapper's level floor is the fixed JS level, and params carries the remaining filter
		// options into getShortLogs.
		return LogServiceUtils.getShortLogs(params, openJavascriptErrorLogIndexes(project));
	}

	/**
	 * Provided solely for convenient programmatic service access
	 * to have a homogeneous API over all logging services
	 */
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs. A minimum log " +
			"level can be provided, but the JS logging facilities only log errors in any case." +
			" Provided solely for convenient programmatic service access to have a homogeneous API " +
			"over all logging services.", tags = { "Logging" })
	@Override
	public List<ShortJavaScriptErrorLog> getShortLogsWarnings(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// Forwards with the same project and params, so the result equals getAllShortLogs for the
		// same arguments.
		return getAllShortLogs(project, params);
	}

	/**
	 * Provided solely for convenient programmatic service access
	 * to have a homogeneous API over all logging services
	 */
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs. " +
			"A minimum log level can be provided, but the JS logging facilities only log errors " +
			"in any case. Provided solely for convenient programmatic service access to have a " +
			"homogeneous API over all logging services.", tags = { "Logging" })
	@Override
	public List<ShortJavaScriptErrorLog> getShortLogsErrors(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// Same delegation as the warnings variant, with identical output to getAllShortLogs.
		return getAllShortLogs(project, params);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get JS error detail log", description = "Returns the detailed JavaScript error log entry for the given timestamp.", tags = "Logging")
	@Override
	public DetailedJavaScriptErrorLog getDetailedLog(String project, long timestamp) throws StorageException {
		// Only the timestamp selects the entry. Which index is searched depends on what
		// determineIndexForProject resolved for this project.
		return LogServiceUtils.getDetailedLogEntry(openJavascriptErrorLogIndexes(project), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get JS error frequencies", description = "Returns the number of JavaScript error logs.", tags = "Logging")
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies(String project) throws StorageException {
		// Frequencies come from the same wrapper as the listings, with the same fixed level floor.
		return LogServiceUtils.obtainFrequencies(openJavascriptErrorLogIndexes(project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs.", tags = "Logging")
	@Override
	public Response downloadLog(String project, LogFilteringParams params, int maxChars) throws StorageException {
		// The first argument is this service's fixed export file name. params and maxChars are
		// passed through without any check here.
		return LogServiceUtils.createLogDownload("MelnevoJavaScriptErrorLogExport", params, maxChars,
				openJavascriptErrorLogIndexes(project));
	}

	/**
	 * Provided solely for convenient programmatic service access
	 * to have a homogeneous API over all logging services
	 */
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs. A minimum log " +
			"level can be provided, but the JS logging facilities only log errors in any case." +
			" Provided solely for convenient programmatic service access to have a homogeneous API " +
			"over all logging services.", tags = { "Logging" })
	@Override
	public Response downloadWarningsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		// Forwards to downloadLog unchanged, so the download is identical whichever variant is
		// called.
		return downloadLog(project, params, maxChars);
	}

	/**
	 * Provided solely for convenient programmatic service access
	 * to have a homogeneous API over all logging services
	 */
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs. A minimum log " +
			"level can be provided, but the JS logging facilities only log errors in any case." +
			" Provided solely for convenient programmatic service access to have a homogeneous API " +
			"over all logging services.", tags = { "Logging" })
	@Override
	public Response downloadErrorsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		// Forwards to downloadLog unchanged, like the warnings variant.
		return downloadLog(project, params, maxChars);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Delete JS error logs", description = "Deletes all Javascript error log entries.", tags = "Logging")
	@Override
	public void deleteAllLogs(String project) throws StorageException {
		// Deletes through the same wrapper the reads use, so it affects whichever index
		// determineIndexForProject resolved for this project.
		openJavascriptErrorLogIndexes(project).deleteAllEntries();
	}

	/**
	 * Builds a one-pair list of project id and index. determineIndexForProject receives two
	 * factories, one for the global JS error index and one for the per-project index, and returns
	 * the index the pair uses. The wrapper is created on every call and not cached. A
	 * StorageException from opening the index propagates to the calling endpoint.
	 */
	private LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> openJavascriptErrorLogIndexes(
			String project) throws StorageException {
		return new LogIndexesWrapper<>(PairList.from(project,
				LogServiceUtils.determineIndexForProject(project, getServiceInfo().getIndexLayer(),
						layer -> LogServiceUtils.getGlobalJavaScriptErrorLogIndex(layer),
						(layer, projectId) -> LogServiceUtils.getProjectJavaScriptErrorLogIndex(layer, projectId))),
				JavaScriptErrorIndex.JS_LOG_LEVEL);
	}

}
