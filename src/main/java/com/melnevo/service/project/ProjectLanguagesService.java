package com.melnevo.service.project;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.List;

import javax.ws.rs.Path;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/** Provides list of supported languages for the given Melnevo project */
@Path("api/projects/{project}/languages")
public class ProjectLanguagesService extends ApiBase implements IProjectLanguagesServiceApi {

	/** {@inheritDoc} */
	@Override
	public List<ELanguage> getLanguages(String projectIdOrAlias) throws StorageException {
		// The static helper lets other callers resolve the alias the same way without a service
		// instance.
		return getProjectLanguages(projectIdOrAlias, getIndexLayer());
	}

	/**
	 * Get list of profile languages of project
	 * 
	 * @param projectIdOrAlias project id or alias
	 * @param indexLayer       index layer
	 * @return list of profile languages
	 */
	public static List<ELanguage> getProjectLanguages(String projectIdOrAlias, IndexLayer indexLayer)
			throws StorageException {
		// The utility method expects a project id, so the alias is resolved first.
		String projectId = indexLayer.openProjectIndex().resolveAlias(projectIdOrAlias);
		return ProjectLanguagesServiceUtils.getProjectLanguages(indexLayer, projectId);
	}
}
