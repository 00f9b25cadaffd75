/*
 * Keeps critical service-layer events per project: the same LogIndexBase of short and detailed
 * service logs as the global log, but bound to a project through IProjectIndex.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IProjectIndex;

/** The log of critical events of the service layer in a project. */
public class ProjectCriticalEventLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog>
		implements IProjectIndex {

	/** Constructor. */
	public ProjectCriticalEventLogIndex() {
		super(ShortServiceLog.class);
	}
}
