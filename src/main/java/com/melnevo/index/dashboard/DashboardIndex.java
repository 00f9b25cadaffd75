/*
 * Stores dashboard descriptors in a global key-value index keyed by qualified name and reads them
 * back singly, in bulk or all at once. Writes go through the base index's setValue and
 * removeValues, which DashboardUtils calls together with the project mapping index.
 */
package com.melnevo.index.dashboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The dashboards, by qualified name (owner/name). */
public class DashboardIndex extends ChangeTrackingValueIndexBase<DashboardDescriptor> implements IGlobalIndex {

	/** Constructor. */
	public DashboardIndex() {
		super(DashboardDescriptor.class);
	}

	/** Returns all dashboards by name. */
	public PairList<String, DashboardDescriptor> getAllDashboards() throws StorageException {
		return getAllEntries();
	}

	/** Returns the dashboard with the qualified name, or null. */
	public DashboardDescriptor getDashboard(String qualifiedName) throws StorageException {
		return getValue(qualifiedName);
	}

	/** Returns the dashboards with the qualified names, null for each that does not exist. */
	public List<DashboardDescriptor> getDashboards(Collection<String> qualifiedNames) throws StorageException {
		// The result keeps the order and size of the input: a missing name adds null at its place,
		// a repeated name adds its dashboard again, and an empty input gives an empty list.
		List<DashboardDescriptor> dashboards = new ArrayList<>();
		for (String qualifiedName : qualifiedNames) {
			dashboards.add(getValue(qualifiedName));
		}
		return dashboards;
	}
}
