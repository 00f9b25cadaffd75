package com.melnevo.index.dashboard;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The dashboards, by name. */
public class DashboardIndex extends ChangeTrackingValueIndexBase<DashboardDescriptor> implements IGlobalIndex {

	/** Constructor. */
	public DashboardIndex() {
		super(DashboardDescriptor.class);
	}

	/** Returns all dashboards by name. */
	public PairList<String, DashboardDescriptor> getAllDashboards() throws StorageException {
		return getAllEntries();
	}
}
