/*
 * Maps a project id or alias to an array of qualified dashboard names in a global index, and hands
 * the names out as a sorted set that the caller edits and then writes back as an array.
 */
package com.melnevo.index.dashboard;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The names of the dashboards that refer to each project, by project id or alias. */
public class ProjectDashboardsMappingIndex extends ChangeTrackingValueIndexBase<String[]> implements IGlobalIndex {

	/** Constructor. */
	public ProjectDashboardsMappingIndex() {
		super(String[].class);
	}

	/** Returns the qualified names of the dashboards that refer to the project (id or alias as in the widgets). */
	public Set<String> getDashboardsForProject(String project) throws StorageException {
		// A fresh TreeSet is built on each call, so callers may add to it without touching the
		// index; the names come sorted and without repeats, and a project with no entry gives an
		// empty set.
		Set<String> dashboards = new TreeSet<>();
		String[] names = getValue(project);
		if (names != null) {
			dashboards.addAll(Arrays.asList(names));
		}
		return dashboards;
	}
}
