/*
 * Stores one WorkerClusterStatus per process id. It hands out an inner access object whose methods
 * read all statuses and write one, using this index's value operations.
 */
package org.solmerio.engine.index.run.worker;

import java.util.List;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The states of the worker clusters, one per process. */
public class WorkerIndex extends ChangeTrackingValueIndexBase<WorkerClusterStatus> implements IGlobalIndex {

	/** Constructor. */
	public WorkerIndex() {
		super(WorkerClusterStatus.class);
	}

	/** Returns the access to the states of the worker clusters. */
	public WorkerClusterStatusAccess getWorkerClusterStatusAccess() {
		// A new access object bound to this index is made on every call; it holds no state of its
		// own.
		return new WorkerClusterStatusAccess();
	}

	/** Reads and writes the states of the worker clusters. */
	public class WorkerClusterStatusAccess {

		/** Returns the states of all worker clusters. */
		public List<WorkerClusterStatus> listAll() throws StorageException {
			return getAllEntries().extractSecondList();
		}

		/** Stores the state of the cluster of its process. */
		public void update(WorkerClusterStatus status) throws StorageException {
			// The process id is the key, so a new status replaces the earlier one of the same
			// process.
			setValue(status.getProcessId(), status);
		}
	}
}
