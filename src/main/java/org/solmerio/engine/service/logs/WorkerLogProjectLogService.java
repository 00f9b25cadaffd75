/*
 * Serves the worker-log endpoints for a single project, under api/projects/{project}/logs/worker,
 * following the same pattern as the global worker log service. Every endpoint takes the project
 * from the path and builds a LogIndexesWrapper that holds only that project's log index. That
 * index is picked by LogServiceUtils.determineIndexForProject from either the global or the
 * project worker log index. Downloads reuse the global service's filename constant, and deleting
 * clears the project's log entries and then its non-historized digest index.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Map;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/** Service for managing the worker logs of a project. */
@Path("api/projects/{project}/logs/worker")
public class WorkerLogProjectLogService extends ApiBase
		implements ProjectLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	@Operation(summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = { "Logging" })
	@Override
	public List<ShortWorkerLog> getAllShortLogs(String project, LogFilteringParams params) throws StorageException {
		// INFO gives the full list; the warning and error endpoints below differ only in this
		// level.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	@Operation(summary = "Get all worker log warnings and errors", description = "Returns a list of all worker short logs that have at least WARN priority.", tags = { "Logging" })
	@Override
	public List<ShortWorkerLog> getShortLogsWarnings(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// WARN minimum keeps only warnings and errors for this project.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.WARN, project));
	}

	@Operation(summary = "Get all worker log errors", description = "Returns a list of all worker short logs that have at least ERROR priority.", tags = { "Logging" })
	@Override
	public List<ShortWorkerLog> getShortLogsErrors(String project, @BeanParam LogFilteringParams params)
			throws StorageException {
		// ERROR minimum keeps only errors for this project.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.ERROR, project));
	}

	@Operation(summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = { "Logging" })
	@Override
	public DetailedWorkerLog getDetailedLog(String project, long timestamp) throws StorageException {
		// The detail lookup uses an INFO-level wrapper, matching the full list, so it is not
		// narrowed to warnings or errors.
		return LogServiceUtils.getDetailedLogEntry(openWorkerLogIndexes(ELogLevel.INFO, project), timestamp);
	}

	@Operation(summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = { "Logging" })
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies(String project) throws StorageException {
		// Frequencies are computed over the project's single-entry wrapper opened at INFO.
		return LogServiceUtils.obtainFrequencies(openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	@Operation(summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = { "Logging" })
	@Override
	public Response downloadLog(String project, LogFilteringParams params, int maxChars) throws StorageException {
		// Reuses the package-visible filename from the global service, so project downloads carry
		// the same default name.
		return LogServiceUtils.createLogDownload(WorkerLogGlobalLogService.WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.INFO, project));
	}

	@Operation(summary = "Download worker log warning and errors", description = "Returns a file download of all worker logs that have at least WARN priority.", tags = { "Logging" })
	@Override
	public Response downloadWarningsLog(String project, LogFilteringParams params, int maxChars) throws StorageException {
		return LogServiceUtils.createLogDownload(WorkerLogGlobalLogService.WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.WARN, project));
	}

	@Operation(summary = "Download worker log errors", description = "Returns a file download of all worker logs that have at least ERROR priority.", tags = { "Logging" })
	@Override
	public Response downloadErrorsLog(String project, LogFilteringParams params, int maxChars) throws StorageException {
		// Same download, restricted to entries of at least ERROR level.
		return LogServiceUtils.createLogDownload(WorkerLogGlobalLogService.WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.ERROR, project));
	}

	@Operation(summary = "Delete worker logs", description = "Deletes all worker log entries.", tags = { "Logging" })
	@Override
	public void deleteAllLogs(String project) throws StorageException {
		// Clears the entries reachable through the project's wrapper, which holds only the index
		// chosen for this project.
		openWorkerLogIndexes(ELogLevel.INFO, project).deleteAllEntries();
		// The project's digest index is opened separately and cleared as well.
		openDigestIndex(project).deleteAllEntries();
	}

	/**
	 * Opens all worker log indexes that are needed to query worker logs for which
	 * entries with the specified minimum priority are returned to the user.
	 */
	private LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(ELogLevel minLogLevel,
			String project) throws StorageException {
		IndexLayer indexLayer = getServiceInfo().getIndexLayer();
		// A one-element PairList keyed by the project; determineIndexForProject receives both the
		// global and the project index getters and returns one of them for this project.
		PairList<String, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> workerLogIndexes = PairList
				.from(project,
						LogServiceUtils.determineIndexForProject(project, indexLayer,
								LogServiceUtils::getGlobalWorkerLogIndex, LogServiceUtils::getProjectWorkerLogIndex));
		// The key list holds only the project, so at most this project's digest index is looked
		// up.
		Map<String, WorkerLogDigestIndexBase> workerLogDigestIndexes = LogServiceUtils
				.getDigestIndexesForProjects(indexLayer, workerLogIndexes.extractFirstList());

		// The wrapper applies the minimum level to the single project index and its digest.
		return new LogIndexesWrapper<>(workerLogIndexes, workerLogDigestIndexes, minLogLevel);
	}

	/**
	 * Obtains the index of the worker log digests for the given project.
	 */
	private ProjectWorkerLogDigestIndex openDigestIndex(String project) throws StorageException {
		IndexLayer indexLayer = getServiceInfo().getIndexLayer();
		// Opened as a non-historized project index for the given project name.
		return indexLayer.openNonHistorizedProjectIndex(ProjectWorkerLogDigestIndex.class, project);
	}
}
