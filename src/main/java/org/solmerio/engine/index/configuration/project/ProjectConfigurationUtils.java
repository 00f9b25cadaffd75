/*
 * Checks project ids and aliases, and reads a project's configuration from its MetaIndex, either
 * through the index layer by project id or through the project's own storage system. Both lookups
 * report a missing configuration with a JAX-RS NotFoundException, which is unchecked and so absent
 * from the throws clauses. Only the storage-system lookup can return null instead.
 */
package org.solmerio.engine.index.configuration.project;

import java.util.regex.Pattern;

import javax.ws.rs.NotFoundException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Utility methods for project configurations.
 */
public class ProjectConfigurationUtils {

	/**
	 * Pattern of a valid project id or alias: one or more of the characters
	 * -_.a-zA-Z0-9.
	 */
	public static final Pattern PROJECT_ID_REGEX = Pattern.compile("^[-_.a-zA-Z0-9]+$");

	/** Returns whether the given string is a valid project id or alias. */
	public static boolean isValidIdOrAlias(String idOrAlias) {
		// Null and the empty string are invalid, the empty string because the pattern needs at
		// least one character. 'my-project_1.2' is valid and 'my project' is not.
		return idOrAlias != null && PROJECT_ID_REGEX.matcher(idOrAlias).matches();
	}

	/** Returns the stored configuration of the project; throws if the project has none. */
	public static ProjectConfiguration getProjectConfiguration(String projectId, IndexLayer indexLayer)
			throws StorageException {
		ProjectConfiguration configuration = indexLayer.openNonHistorizedProjectIndex(MetaIndex.class, projectId)
				.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			// Unlike the storage-system overload, this lookup always fails on a missing
			// configuration.
			throw new NotFoundException("Project " + projectId + " has no configuration.");
		}
		return configuration;
	}

	/** Returns the stored configuration of the project of the storage system, or null if it has none and not failIfMissing. */
	public static ProjectConfiguration getProjectConfiguration(CommitResolvingStorageSystem projectStorageSystem,
			boolean failIfMissing) throws StorageException {
		ProjectConfiguration configuration = projectStorageSystem.openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		if (configuration == null && failIfMissing) {
			throw new NotFoundException("Project " + projectStorageSystem.getProjectId() + " has no configuration.");
		}
		return configuration;
	}

	/** Returns the name of the analysis profile that the project's stored configuration names. */
	public static String getAnalysisProfileNameForProject(String projectId, IndexLayer indexLayer)
			throws StorageException {
		// A project without a configuration ends in the NotFoundException of
		// getProjectConfiguration and never reaches a null dereference.
		return getProjectConfiguration(projectId, indexLayer).getAnalysisProfileName();
	}
}
