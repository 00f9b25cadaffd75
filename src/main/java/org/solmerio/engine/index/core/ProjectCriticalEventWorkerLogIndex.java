/*
 * Worker log of the critical events of one project, storing short and detailed worker log entries
 * through the shared log base class.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IProjectIndex;

/** The log of critical events of the worker in a project. */
public class ProjectCriticalEventWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Constructor. */
	public ProjectCriticalEventWorkerLogIndex() {
		super(ShortWorkerLog.class);
	}
}
