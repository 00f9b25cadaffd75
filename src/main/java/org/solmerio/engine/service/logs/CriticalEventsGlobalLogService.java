/*
 * Collects the critical event logs of the whole server: the global one plus one log per project,
 * keyed by project id. It wraps them so they read as one log filtered by level. init must be
 * called with the request's service info before openEventLogIndexes, which reads the index layer
 * from that info.
 */
package org.solmerio.engine.service.logs;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.PairList;

/** Reads the log of critical events, the global one and those of all projects. */
public class CriticalEventsGlobalLogService {

	/** The service info of the request. */
	private ISolmeRioServiceInfo info;

	/** Records the service info of the request. */
	public void init(ISolmeRioServiceInfo serviceInfo) {
		this.info = serviceInfo;
	}

	/** Opens the critical event logs, with entries of at least the given level. */
	public LogIndexesWrapper<ShortServiceLog, DetailedServiceLog> openEventLogIndexes(ELogLevel minLogLevel)
			throws StorageException {
		IndexLayer indexLayer = info.getIndexLayer();
		PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> indexes = new PairList<>();
		// The global log is added under GLOBAL_LOG_NAME, ahead of the projects.
		indexes.add(LogServiceUtils.GLOBAL_LOG_NAME, indexLayer.openGlobalIndex(CriticalEventLogIndex.class));
		// Projects come from the project index of the layer, and each one contributes its own
		// non-historized critical event log.
		for (ProjectInfo project : indexLayer.openProjectIndex().getAllEntries().extractSecondList()) {
			indexes.add(project.getId(), LogServiceUtils.getProjectCriticalEventLogIndex(indexLayer, project.getId()));
		}
		// The wrapper leaves out entries below minLogLevel.
		return new LogIndexesWrapper<>(indexes, minLogLevel);
	}
}
