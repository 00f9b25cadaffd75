/*
 * Exposes the service logs of all projects together over REST. Every endpoint builds a
 * LogIndexesWrapper through openServiceLogIndexes, using the index pairs returned by
 * LogServiceUtils.getAllServiceLogIndexes. The minimum level is INFO, WARN or ERROR depending on
 * the endpoint, and the wrapper is passed to a LogServiceUtils helper or used for deletion.
 * Nothing is cached; the indexes are collected again on each request. SERVICE_LOG_FILENAME is
 * shared with the per-project service, so downloads from both use the same file name.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

@Path("api/logs/service")
public class ServiceLogGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortServiceLog, DetailedServiceLog> {

	/* package */ static final String SERVICE_LOG_FILENAME = "MelnevoServiceLogExport";

	/** {@inheritDoc} */
	@Operation(summary = "Get all service logs", description = "Returns a list of all service short logs.", tags = "Logging")
	@Override
	public List<ShortServiceLog> getAllShortLogs(LogFilteringParams params) throws StorageException {
		// INFO is the floor here. The warning and error variants differ only in the level passed
		// to openServiceLogIndexes.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all service log warnings and errors", description = "Returns a list of all service short logs that have at least WARN priority.", tags = "Logging")
	@Override
	public List<ShortServiceLog> getShortLogsWarnings(LogFilteringParams params) throws StorageException {
		// Uses WARN as the wrapper's minimum level, matching the operation's description.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.WARN));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get all service log errors", description = "Returns a list of all service short logs that have at least ERROR priority.", tags = "Logging")
	@Override
	public List<ShortServiceLog> getShortLogsErrors(LogFilteringParams params) throws StorageException {
		// Uses ERROR as the wrapper's minimum level; otherwise the same as getAllShortLogs.
		return LogServiceUtils.getShortLogs(params, openServiceLogIndexes(ELogLevel.ERROR));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get service detail log", description = "Returns the detailed service log entry for the given timestamp.", tags = "Logging")
	@Override
	public DetailedServiceLog getDetailedLog(long timestamp) throws StorageException {
		// Uses the same INFO floor as getAllShortLogs rather than WARN or ERROR.
		return LogServiceUtils.getDetailedLogEntry(openServiceLogIndexes(ELogLevel.INFO), timestamp);
	}

	/** {@inheritDoc} */
	@Operation(summary = "Get service log frequencies", description = "Returns the frequencies of the various service log types (i.e. INFO/WARN/ERROR).", tags = "Logging")
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Passes the INFO-floor wrapper, the lowest of the three levels this class uses.
		return LogServiceUtils.obtainFrequencies(openServiceLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download service logs", description = "Returns a file download of all service logs.", tags = "Logging")
	@Override
	public Response downloadLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		// The shared export name, params and maxChars go to createLogDownload unchanged.
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.INFO));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download service log warning and errors", description = "Returns a file download of all service logs that have at least WARN priority.", tags = "Logging")
	@Override
	public Response downloadWarningsLog(@BeanParam LogFilteringParams params, int maxChars)
			throws StorageException {
		// Same export name and parameter handling as downloadLog; only the minimum level changes,
		// to WARN.
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.WARN));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Download service log errors", description = "Returns a file download of all service logs that have at least ERROR priority.", tags = "Logging")
	@Override
	public Response downloadErrorsLog(@BeanParam LogFilteringParams params, int maxChars)
			throws StorageException {
		// ERROR floor; otherwise identical to downloadLog.
		return LogServiceUtils.createLogDownload(SERVICE_LOG_FILENAME, params, maxChars,
				openServiceLogIndexes(ELogLevel.ERROR));
	}

	/** {@inheritDoc} */
	@Operation(summary = "Delete service logs", description = "Deletes all service log entries.", tags = "Logging")
	@Override
	public void deleteAllLogs() throws StorageException {
		// Deletes through the INFO-level wrapper that spans the service log indexes gathered for
		// all projects.
		openServiceLogIndexes(ELogLevel.INFO).deleteAllEntries();
	}

	/**
	 * Returns the service log indexes of all projects with at least the given log level
	 */
	public LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openServiceLogIndexes(ELogLevel minLogLevel)
			throws StorageException {

		// Gathers a fresh pair list of project key and service log index from the index layer on
		// each call.
		PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> allServiceLogIndexes = LogServiceUtils
				.getAllServiceLogIndexes(getServiceInfo().getIndexLayer());

		// Only the level floor varies between callers; the index list is gathered the same way for
		// every level.
		return new LogIndexesWrapper<>(allServiceLogIndexes, minLogLevel);
	}

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioServiceInfo serviceInfo) {
		// Stores the given service info in the inherited info field.
		this.info = serviceInfo;
	}
}
