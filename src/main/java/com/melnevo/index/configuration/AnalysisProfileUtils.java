package com.melnevo.index.configuration;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.store.StorageException;

/** Helpers for analysis profiles. */
public class AnalysisProfileUtils {

	/** Returns the profile of the project: its embedded profile, else the stored profile it names (or null). */
	public static AnalysisProfile getAnalysisProfile(IndexLayer indexLayer, String projectId) throws StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);
		if (configuration.getEmbeddedProfile() != null) {
			return configuration.getEmbeddedProfile();
		}
		return indexLayer.openAnalysisProfileIndex().getValue(configuration.getAnalysisProfileName());
	}
}
