/*
 * Builds a map from each project the current user can see to the state of its analysis and wraps
 * it in a ProjectsState. Each id or alias is resolved through the global project index only to
 * open that project's progress index, while the map keeps the key as the caller sees it.
 */
package com.melnevo.service.dashboard;

import com.melnevo.service.project.ProjectsState;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * Utility functions for determining current perspective context.
 */
public class PerspectiveContextUtils {

	/**
	 * Determines the current state of the projects.
	 */
	public static ProjectsState getProjectsState(ISolmeRioServiceInfo info) throws StorageException {
		Map<String, EAnalysisState> projectStates = new HashMap<>();
		ProjectIndex projectIndex = info.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);

		// Keys stay as given, so an alias maps to the state of the project it resolves to.
		for (String projectIdOrAlias : info.getPermissions().getVisibleProjectsIdsOrAliases()) {
			String projectId = projectIndex.resolveAlias(projectIdOrAlias);
			try {
				ProjectAnalysisProgressIndex projectAnalysisProgressIndex
						= info.getIndexLayer().openNonHistorizedProjectIndex(
						ProjectAnalysisProgressIndex.class, projectId);
				projectStates.put(
						projectIdOrAlias,
						projectAnalysisProgressIndex.getAnalysisState()
				);
			} catch (StorageException e) {
				// A project whose progress index cannot be opened or read is logged and left out
				// of the map rather than failing the whole result.
				info.getLogger().error(
						"Failed to determine project state: " + e.getMessage(),
						e
				);
			}
		}

		return new ProjectsState(projectStates);
	}

}
