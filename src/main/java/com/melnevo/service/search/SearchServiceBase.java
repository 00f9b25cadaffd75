/*
 * process stores the request's project parameter in a field and then delegates to
 * processSearchQuery. Subclasses call getVisibleSearchedProjects from there, which narrows the
 * visible projects to the named one. The field holds the value of the latest process call, so the
 * narrowing is valid only inside that call. EQueryType maps the ids used in the "source" parameter
 * to search kinds.
 */
package com.melnevo.service.search;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;

/** Base class of the services that search the projects the user may see, or the one project the query names. */
public abstract class SearchServiceBase extends SolmeRioServiceBase {

	/** The kinds of sources a search covers. */
	public enum EQueryType {

		/** The files and their paths. */
		CODE("code"),

		/** The issues. */
		ISSUES("issues"),

		/** The commits. */
		COMMITS("commits");

		/** The id used in the "source" parameter. */
		private final String id;

		/** Constructor. */
		EQueryType(String id) {
			this.id = id;
		}

		/** Returns the type with the id, or null. */
		public static EQueryType getForID(String id) {
			// The ids must match exactly, case included; a null or unknown id gives null.
			for (EQueryType type : values()) {
				if (type.id.equals(id)) {
					return type;
				}
			}
			return null;
		}
	}

	/** The project the query names, or null to search all visible projects. */
	private String project;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Must be set before processSearchQuery runs, because getVisibleSearchedProjects reads it.
		project = query.getStringParameter(PROJECT_PATH_PARAMETER);
		return processSearchQuery(query);
	}

	/** Answers the search query. */
	public abstract HttpResult processSearchQuery(HttpQuery query) throws StorageException, ServiceException;

	/**
	 * Returns the projects (ids or aliases) to search: all projects the user may see, or the one the query names,
	 * which must be one of them.
	 */
	protected List<String> getVisibleSearchedProjects() throws StorageException, ServiceException {
		List<String> visible = getVisibleProjectsWithAliasResolution();
		// A null or empty project both mean searching every visible project.
		if (project == null || project.isEmpty()) {
			return visible;
		}
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// The named project and each visible project are compared by resolved id, so the query may
		// give either an alias or an id.
		String projectId = projectIndex.resolveAlias(project);
		List<String> searched = new ArrayList<>();
		for (String projectOrAlias : visible) {
			if (projectId.equals(projectIndex.resolveAlias(projectOrAlias))) {
				// The project is added as the query spelled it, not as the visible entry; the
				// break keeps the result to at most one entry.
				searched.add(project);
				break;
			}
		}
		if (searched.isEmpty()) {
			// A project that does not exist and one the user may not see give the same error.
			throw new BadRequestException("Unknown project: " + project);
		}
		return searched;
	}
}
