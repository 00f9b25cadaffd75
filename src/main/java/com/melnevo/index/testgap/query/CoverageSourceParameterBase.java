/*
 * Holds the coverage sources of a test gap request and turns the client's raw lists into what the
 * request uses. Subclasses supply the raw partition and cross-annotation lists. This class fills
 * in defaults and resolves project aliases. Request constructors call both public methods once,
 * while opening their coverage indexes.
 */
package com.melnevo.index.testgap.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.melnevo.index.testgap.MethodLastTestedIndex;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The coverage sources of a test gap request: the partitions of the project and cross-annotation projects. */
public abstract class CoverageSourceParameterBase {

	/** Returns the partitions as given by the client. */
	protected abstract List<String> getGivenPartitions();

	/** Returns the cross-annotation projects as given by the client. */
	protected abstract List<String> getGivenCrossAnnotationProjects();

	/** Returns the requested partitions, or all partitions of the index if none was requested. */
	public List<String> getPartitions(MethodLastTestedIndex index) throws StorageException {
		// The given list may be null when the client sent no partitions, so null and empty are
		// treated alike.
		List<String> partitions = getGivenPartitions();
		if (partitions == null || partitions.isEmpty()) {
			// An empty request means every partition counts. The partitions are those known to the
			// coverage index passed in, which callers open at the end commit of the request.
			return index.getPartitions();
		}
		// Returns a new list, so changes by the caller never reach the given list.
		return new ArrayList<>(partitions);
	}

	/** Returns the ids of the requested cross-annotation projects (aliases resolved). */
	public Collection<String> getCrossAnnotationProjects(ProjectIndex projectIndex) throws StorageException {
		// A fresh list is filled and returned, so a request with no cross-annotation projects gets
		// an empty collection, never null.
		List<String> projects = new ArrayList<>();
		if (getGivenCrossAnnotationProjects() == null) {
			return projects;
		}
		for (String project : getGivenCrossAnnotationProjects()) {
			// An alias that the project index does not resolve is kept as the client wrote it. For
			// example, an unknown "legacy" stays "legacy" and is later opened as a project id.
			String id = projectIndex.resolveAlias(project);
			projects.add(id == null ? project : id);
		}
		return projects;
	}
}
