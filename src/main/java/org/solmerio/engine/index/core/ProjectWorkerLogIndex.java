package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IProjectIndex;

/** The worker log of a project. */
public class ProjectWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Constructor. */
	public ProjectWorkerLogIndex() {
		super(ShortWorkerLog.class);
	}
}
