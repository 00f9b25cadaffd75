/*
 * Keeps one ProjectInfo per project id and turns a name given as id or as alias into a project.
 * resolveProject tries the name as an id first and only then scans every stored project for a
 * matching alias, skipping projects that are being deleted. resolveAlias builds on it to map a
 * name to an id. setProject and removeProject write and drop entries under the project's own id.
 */
package org.solmerio.engine.index.core;

import java.util.List;

import java.util.Collections;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The projects of the server, keyed by project id. */
public class ProjectIndex extends ChangeTrackingValueIndexBase<ProjectInfo> implements IGlobalIndex {

	/** Constructor. */
	public ProjectIndex() {
		super(ProjectInfo.class);
	}

	/** Returns the project with the given id, or null. Aliases are not resolved. */
	public ProjectInfo getProjectWithoutAliasResolution(String projectId) throws StorageException {
		return getValue(projectId);
	}

	/**
	 * Returns the project with the given id or, if there is none, the project (not being deleted) that has it as
	 * alias, or null.
	 */
	public ProjectInfo resolveProject(String projectIdOrAlias) throws StorageException {
		// A direct id match wins even if that project is being deleted or another project uses the
		// same string as its alias.
		ProjectInfo project = getValue(projectIdOrAlias);
		if (project != null) {
			return project;
		}
		// The alias lookup scans all stored projects; with several matches the first in the order
		// of getAllEntries wins, and a project without alias never matches.
		PairList<String, ProjectInfo> projects = getAllEntries();
		for (int i = 0; i < projects.size(); i++) {
			ProjectInfo candidate = projects.getSecond(i);
			if (!candidate.isDeleting() && projectIdOrAlias.equals(candidate.getAlias())) {
				return candidate;
			}
		}
		return null;
	}

	/** Returns the id of the project named by the id or alias, or the given string if no project has it. */
	public String resolveAlias(String projectIdOrAlias) throws StorageException {
		ProjectInfo project = resolveProject(projectIdOrAlias);
		if (project == null) {
			// Example: with project p1 aliased "a", "a" gives "p1", while an unknown "x" comes
			// back as "x".
			return projectIdOrAlias;
		}
		return project.getId();
	}

	/** Stores the project under its id. */
	public void setProject(ProjectInfo projectInfo) throws StorageException {
		setValue(projectInfo.getId(), projectInfo);
	}

	/** Removes the project with the given id. */
	public void removeProject(String projectId) throws StorageException {
		removeValues(Collections.singletonList(projectId));
	}

	/**
	 * Returns the projects whose analysis shares the data of the project: the project itself, as
	 * projects here share no data.
	 */
	public List<String> getRelatedProjects(String projectId) {
		// List.of yields an immutable one-element list and rejects a null id.
		return List.of(projectId);
	}
}
