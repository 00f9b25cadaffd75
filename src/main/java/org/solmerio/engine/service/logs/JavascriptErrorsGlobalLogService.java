/*
 * Serves the JavaScript error logs over REST, treating the global log and every project's log as
 * one. Each endpoint opens a fresh set of indexes through openJavascriptErrorLogIndexes. It then
 * hands them to LogServiceUtils for listing, detail lookup, counting or download, or deletes their
 * entries directly. The warning and error endpoints forward to the unfiltered methods, so their
 * results are identical by construction.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;

/**
 * Global endpoints over the JavaScript error logs: the global one and those of all projects. All
 * entries have the level JavaScriptErrorIndex.JS_LOG_LEVEL, so the warning and error variants
 * return the same as the unfiltered calls.
 */
@Path("api/logs/javascript-errors")
public class JavascriptErrorsGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> {

	/** {@inheritDoc} */
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs.", tags = "Logging")
	@Override
	public List<ShortJavaScriptErrorLog> getAllShortLogs(LogFilteringParams params) throws StorageException {
		// The params decide the time range, paging, message filter and order, and the wrapper
		// applies them across all the logs.
		return LogServiceUtils.getShortLogs(params, openJavascriptErrorLogIndexes());
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs; all of them are errors.", tags = "Logging")
	@Override
	public List<ShortJavaScriptErrorLog> getShortLogsWarnings(LogFilteringParams params) throws StorageException {
		// Forwarding is enough, because the wrapper's minimum level is the level every entry
		// carries.
		return getAllShortLogs(params);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all JS error logs", description = "Returns a list of all JavaScript error short logs; all of them are errors.", tags = "Logging")
	@Override
	public List<ShortJavaScriptErrorLog> getShortLogsErrors(LogFilteringParams params) throws StorageException {
		return getAllShortLogs(params);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get JS error detail log", description = "Returns the detailed JavaScript error log entry for the given timestamp.", tags = "Logging")
	@Override
	public DetailedJavaScriptErrorLog getDetailedLog(long timestamp) throws StorageException {
		// Looks the timestamp up across the global and project logs; if none holds it,
		// LogServiceUtils raises a 404.
		return LogServiceUtils.getDetailedLogEntry(openJavascriptErrorLogIndexes(), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get JS error frequencies", description = "Returns the number of JavaScript error logs, by project.", tags = "Logging")
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Yields one frequency record per wrapped log, the global one included.
		return LogServiceUtils.obtainFrequencies(openJavascriptErrorLogIndexes());
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs.", tags = "Logging")
	@Override
	public Response downloadLog(LogFilteringParams params, int maxChars) throws StorageException {
		// The file name gets .txt appended in the download header, and a maxChars of 0 or less
		// means no limit.
		return LogServiceUtils.createLogDownload("MelnevoJavaScriptErrorLogExport", params, maxChars,
				openJavascriptErrorLogIndexes());
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs; all of them are errors.", tags = "Logging")
	@Override
	public Response downloadWarningsLog(LogFilteringParams params, int maxChars) throws StorageException {
		// Same file as downloadLog, since a warning filter would drop nothing.
		return downloadLog(params, maxChars);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download JS error logs", description = "Returns a file download of the JavaScript error logs; all of them are errors.", tags = "Logging")
	@Override
	public Response downloadErrorsLog(LogFilteringParams params, int maxChars) throws StorageException {
		return downloadLog(params, maxChars);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Delete JS error logs", description = "Deletes all JavaScript error log entries.", tags = "Logging")
	@Override
	public void deleteAllLogs() throws StorageException {
		// Clears every wrapped log alike, the global one and those of all projects. The interface
		// requires administrative access for this DELETE endpoint.
		openJavascriptErrorLogIndexes().deleteAllEntries();
	}

	/** Opens the global JavaScript error log and those of all projects. */
	public LogIndexesWrapper<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> openJavascriptErrorLogIndexes()
			throws StorageException {
		// Builds the list from the current projects on each call, so projects added later are
		// included. Using JS_LOG_LEVEL as the minimum keeps every entry.
		return new LogIndexesWrapper<>(LogServiceUtils.getAllJavaScriptErrorLogIndexes(getServiceInfo().getIndexLayer()),
				JavaScriptErrorIndex.JS_LOG_LEVEL);
	}
}
