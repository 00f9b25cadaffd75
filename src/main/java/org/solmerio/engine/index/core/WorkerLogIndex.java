/*
 * Global worker log for the jobs of the analysis, holding short and detailed worker log entries.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The global log of the worker, i.e. of the jobs run by the analysis. */
public class WorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog>
		implements IGlobalIndex {

	/** Constructor. */
	public WorkerLogIndex() {
		super(ShortWorkerLog.class);
	}
}
