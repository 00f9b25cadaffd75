/*
 * Serves REST endpoints under api/logs/worker that read, count, download and delete worker logs
 * from every worker log index the index layer provides. Each endpoint opens a fresh
 * LogIndexesWrapper through openWorkerLogIndexes and hands it to LogServiceUtils, which does the
 * querying, counting or file building. Nothing is cached between requests; the only stored state
 * is the service info that init puts into the inherited field. The endpoints differ mainly in the
 * minimum log level given to the wrapper: INFO for full views, and WARN or ERROR for the filtered
 * ones.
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
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/** Service for managing the worker logs. */
@Path("api/logs/worker")
public class WorkerLogGlobalLogService extends ApiBase
		implements GlobalLogServiceApi<ShortWorkerLog, DetailedWorkerLog> {

	/** Default filename used for the log download. */
	/* package */static final String WORKER_LOG_FILENAME = "MelnevoWorkerLogExport";

	@Operation(summary = "Get all worker logs", description = "Returns a list of all worker short logs.", tags = { "Logging" })
	@Override
	public List<ShortWorkerLog> getAllShortLogs(LogFilteringParams params) throws StorageException {
		// The three short-log endpoints differ only in the minimum level passed here; INFO is the
		// level used for the full list.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.INFO));
	}

	@Operation(summary = "Get all worker log warnings and errors", description = "Returns a list of all worker short logs that have at least WARN priority.", tags = { "Logging" })
	@Override
	public List<ShortWorkerLog> getShortLogsWarnings(LogFilteringParams params) throws StorageException {
		// A WARN minimum keeps warnings and errors, as the operation description states.
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.WARN));
	}

	@Operation(summary = "Get all worker log errors", description = "Returns a list of all worker short logs that have at least ERROR priority.", tags = { "Logging" })
	@Override
	public List<ShortWorkerLog> getShortLogsErrors(LogFilteringParams params) throws StorageException {
		return LogServiceUtils.getShortLogs(params, openWorkerLogIndexes(ELogLevel.ERROR));
	}

	@Operation(summary = "Get worker detail log", description = "Returns the detailed worker log entry for the given timestamp.", tags = { "Logging" })
	@Override
	public DetailedWorkerLog getDetailedLog(long timestamp) throws StorageException {
		// The timestamp is looked up in a wrapper opened at INFO, the same level as the full list,
		// so the lookup is not narrowed to warnings or errors.
		return LogServiceUtils.getDetailedLogEntry(openWorkerLogIndexes(ELogLevel.INFO), timestamp);
	}

	@Operation(summary = "Get worker log frequencies", description = "Returns the frequencies of the various worker log types (i.e. INFO/WARN/ERROR).", tags = { "Logging" })
	@Override
	public List<ProjectLogLevelFrequencies> getLogFrequencies() throws StorageException {
		// Counts per level are taken from the same INFO-level wrapper as the full list.
		return LogServiceUtils.obtainFrequencies(openWorkerLogIndexes(ELogLevel.INFO));
	}

	@Operation(summary = "Download worker logs", description = "Returns a file download of all worker logs.", tags = { "Logging" })
	@Override
	public Response downloadLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		// The filename constant is package-visible because the project-scoped service reuses it;
		// maxChars is passed on unchanged to LogServiceUtils.
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.INFO));
	}

	@Operation(summary = "Download worker log warning and errors", description = "Returns a file download of all worker logs that have at least WARN priority.", tags = { "Logging" })
	@Override
	public Response downloadWarningsLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.WARN));
	}

	@Operation(summary = "Download worker log errors", description = "Returns a file download of all worker logs that have at least ERROR priority.", tags = { "Logging" })
	@Override
	public Response downloadErrorsLog(@BeanParam LogFilteringParams params, int maxChars) throws StorageException {
		// Same download as above, restricted to entries of at least ERROR level.
		return LogServiceUtils.createLogDownload(WORKER_LOG_FILENAME, params, maxChars,
				openWorkerLogIndexes(ELogLevel.ERROR));
	}

	@Operation(summary = "Delete worker logs", description = "Deletes all worker log entries.", tags = { "Logging" })
	@Override
	public void deleteAllLogs() throws StorageException {
		// Clears the entries reachable through an INFO-level wrapper over all worker log indexes.
		openWorkerLogIndexes(ELogLevel.INFO).deleteAllEntries();
		// The global digest index is opened separately from the wrapper above and cleared as well.
		openDigestIndex().deleteAllEntries();
	}

	/**
	 * Opens all worker log indexes that are needed to query worker logs for which
	 * entries with the specified minimum priority are returned to the user.
	 */
	public LogIndexesWrapper<ShortWorkerLog, DetailedWorkerLog> openWorkerLogIndexes(ELogLevel minLogLevel)
			throws StorageException {
		// The index layer is fetched on every call, so each request works on freshly opened
		// indexes.
		IndexLayer indexLayer = getServiceInfo().getIndexLayer();
		// Each pair holds a string key and a log index; the keys are treated below as project
		// names.
		PairList<String, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> allWorkerLogIndexes = LogServiceUtils
				.getAllWorkerLogIndexes(indexLayer);
		// Digest indexes are looked up for exactly the keys of the log index pairs, so both
		// collections use the same strings.
		Map<String, WorkerLogDigestIndexBase> digestIndexes = LogServiceUtils.getDigestIndexesForProjects(indexLayer,
				allWorkerLogIndexes.extractFirstList());

		// The wrapper combines the log indexes, their digests and the minimum level that filters
		// the returned entries.
		return new LogIndexesWrapper<>(allWorkerLogIndexes, digestIndexes, minLogLevel);
	}

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioServiceInfo serviceInfo) {
		info = serviceInfo;
	}

	/**
	 * Obtains the index of the worker log digests.
	 */
	private GlobalWorkerLogDigestIndex openDigestIndex() throws StorageException {
		IndexLayer indexLayer = getServiceInfo().getIndexLayer();
		return indexLayer.openGlobalIndex(GlobalWorkerLogDigestIndex.class);
	}
}
