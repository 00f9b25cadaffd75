package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The projects of the server, keyed by project id. */
public class ProjectIndex extends ChangeTrackingValueIndexBase<ProjectInfo> implements IGlobalIndex {

	/** Constructor. */
	public ProjectIndex() {
		super(ProjectInfo.class);
	}
}
