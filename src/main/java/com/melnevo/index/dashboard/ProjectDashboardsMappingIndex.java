package com.melnevo.index.dashboard;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The names of the dashboards that refer to each project, by project id or alias. */
public class ProjectDashboardsMappingIndex extends ChangeTrackingValueIndexBase<String[]> implements IGlobalIndex {

	/** Constructor. */
	public ProjectDashboardsMappingIndex() {
		super(String[].class);
	}
}
