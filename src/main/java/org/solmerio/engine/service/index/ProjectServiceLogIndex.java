/*
 * Keeps a project's service log as a LogIndexBase of short and detailed service log entries, bound
 * to one project through IProjectIndex.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IProjectIndex;

/** The service log of a project. */
public class ProjectServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog>
		implements IProjectIndex {

	/** Constructor. */
	public ProjectServiceLogIndex() {
		super(ShortServiceLog.class);
	}
}
