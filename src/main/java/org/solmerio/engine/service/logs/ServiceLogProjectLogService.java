/*
 * Per-project counterpart of the global service log endpoints. Each call resolves a single service
 * log index for the project in the path and wraps it with a minimum level of INFO, WARN or ERROR.
 * Listings, detail lookups, frequencies and downloads go through the LogServiceUtils helpers, and
 * deletion goes through the wrapper. Only the one resolved index is involved. Downloads reuse the
 * file name defined in ServiceLogGlobalLogService.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

@Path("api/projects/{project}/logs/service")
public class ServiceLogProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortServiceLog, DetailedServiceLog> {

	/** {@inheritDoc} */
	@Operation(summary = "Get all service logs", description = "Returns a list of all service short logs.", tags = "Logging")
	@Override
	public List<ShortServiceLog> getAllShortLogs(String project, LogFilteringParams params) throws StorageException {
		// INFO floor for the full listing; the project is resolved to its index before
		// getShortLogs applies params.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all service log warnings and errors", description = "Returns a list of all service short logs that have at least WARN priority.", tags = "Logging")
	@Override
	public List<ShortServiceLog> getShortLogsWarnings(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// Only the level passed to the wrapper differs from getAllShortLogs.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all service log errors", description = "Returns a list of all service short logs that have at least ERROR priority.", tags = "Logging")
	@Override
	public List<ShortServiceLog> getShortLogsErrors(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// ERROR floor; otherwise the same as getAllShortLogs.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get service detail log", description = "Returns the detailed service log entry for the given timestamp.", tags = "Logging")
	@Override
	public DetailedServiceLog getDetailedLog(String project, long timestamp) throws StorageException {
		// The detail lookup uses the INFO floor, the same as the full listing for this project.
		return LogServiceUtils.getDetailedLogEntry(openServiceLogIndexes(ELogLevel.INFO, project), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get service log frequencies", description = "Returns the frequencies of the various service log types (i.e. INFO/WARN/ERROR).", tags = "Logging")
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies(String project) throws StorageException {
		// Counts come from the same single resolved index that the listings use.
		return LogServiceUtils.obtainFrequencies(openServiceLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download service logs", description = "Returns a file download of all service logs.", tags = "Logging")
	@Override
	public Response downloadLog(String project, LogFilteringParams params, int maxChars) throws StorageException {
		// Shares the export file name with the global service, so both downloads are named alike.
		return LogServiceUtils.createLogDownload(ServiceLogGlobalLogService.SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.INFO, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download service log warning and errors", description = "Returns a file download of all service logs that have at least WARN priority.", tags = "Logging")
	@Override
	public Response downloadWarningsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		// WARN floor; params and maxChars are forwarded unchanged.
		return LogServiceUtils.createLogDownload(ServiceLogGlobalLogService.SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.WARN, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download service log errors", description = "Returns a file download of all service logs that have at least ERROR priority.", tags = "Logging")
	@Override
	public Response downloadErrorsLog(String project, LogFilteringParams params, int maxChars)
			throws StorageException {
		// ERROR floor; otherwise the same as downloadLog.
		return LogServiceUtils.createLogDownload(ServiceLogGlobalLogService.SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.ERROR, project));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Delete service logs", description = "Deletes all service log entries.", tags = "Logging")
	@Override
	public void deleteAllLogs(String project) throws StorageException {
		// Deletes only the entries of the index that determineIndexForProject resolved for this
		// project, not those of every project.
		openServiceLogIndexes(ELogLevel.INFO, project).deleteAllEntries();
	}

	/**
	 * Pairs the project id with one index, which determineIndexForProject picks using a
	 * global-index factory and a per-project factory, then wraps it with the requested level.
	 * Unlike the global service's method, the list holds a single pair and the method is private.
	 * A new wrapper is built on every call.
	 */
	private LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openServiceLogIndexes(ELogLevel minLogLevel,
			String project) throws StorageException {

		return new LogIndexesWrapper<>(
				PairList.from(project,
						LogServiceUtils.determineIndexForProject(project, getServiceInfo().getIndexLayer(),
								layer -> LogServiceUtils.getGlobalServiceLogIndex(layer),
								(layer, projectId) -> LogServiceUtils.getProjectServiceLogIndex(layer, projectId))),
				minLogLevel);
	}

}
