/*
 * Worker log of one project, holding short and detailed worker log entries; addJobEntry appends an
 * entry together with its short form.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The worker log of a project. */
public class ProjectWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Constructor. */
	public ProjectWorkerLogIndex() {
		super(ShortWorkerLog.class);
	}

	/** Appends the entry with the job information of its short form. */
	public void addJobEntry(DetailedWorkerLog entry, ShortWorkerLog jobEntry) throws StorageException {
		// Delegates with the detailed entry first, as the base method expects.
		addEntry(entry, jobEntry);
	}
}
