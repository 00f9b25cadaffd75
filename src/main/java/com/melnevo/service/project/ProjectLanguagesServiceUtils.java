package com.melnevo.service.project;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility methods to get the used {@link ELanguage languages} for a project.
 */
public class ProjectLanguagesServiceUtils {

	/**
	 * Gets the list of languages of the profile of the given project
	 */
	public static List<ELanguage> getProjectLanguages(IndexLayer indexLayer, String projectId)
			throws StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		AnalysisProfile profile = configuration.getEmbeddedProfile();
		// Only an embedded profile is consulted. Without one, the result is empty rather than read
		// from a profile referenced by name.
		if (profile != null) {
			// A copy is returned, so callers can change the list without touching the profile.
			return new ArrayList<>(profile.getLanguages());
		}
		return CollectionUtils.emptyList();
	}
}
