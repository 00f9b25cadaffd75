package org.solmerio.engine.service.logs;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.index.ProjectCriticalEventLogIndex;
import org.solmerio.engine.service.index.ProjectServiceLogIndex;
import org.solmerio.lib.commons.collections.PairList;

/** Utility methods for the log services: finding projects and opening their log indexes. */
public class LogServiceUtils {

	/** Returns all projects, ordered by id. */
	public static List<ProjectInfo> getProjects(IndexLayer indexLayer) throws StorageException {
		PairList<String, ProjectInfo> entries = indexLayer.openGlobalIndex(ProjectIndex.class).getAllEntries();
		List<ProjectInfo> projects = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			projects.add(entries.getSecond(i));
		}
		return projects;
	}

	/** Opens the service log of the project. */
	public static ProjectServiceLogIndex getProjectServiceLogIndex(IndexLayer indexLayer, String projectId)
			throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectServiceLogIndex.class, projectId);
	}

	/** Opens the log of critical events of the project. */
	public static ProjectCriticalEventLogIndex getProjectCriticalEventLogIndex(IndexLayer indexLayer,
			String projectId) throws StorageException {
		return indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventLogIndex.class, projectId);
	}
}
