/*
 * Global log index of critical worker events, read in short form as ShortWorkerLog and stored in
 * full as DetailedWorkerLog.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The global log of critical events of the worker. */
public class CriticalEventWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog>
		implements IGlobalIndex {

	/** Constructor. */
	public CriticalEventWorkerLogIndex() {
		super(ShortWorkerLog.class);
	}
}
