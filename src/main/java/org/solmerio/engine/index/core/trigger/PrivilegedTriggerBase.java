/*
 * Base for jobs that work on the whole index layer rather than as a user. run stores the layer in
 * a field and then calls execute, so subclasses read indexLayer only from execute; a later run
 * replaces it. getLogger builds a logger on that layer.
 */
package org.solmerio.engine.index.core.trigger;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.worker.WorkerLogger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** A job that runs on the whole index layer, not as a user. */
public abstract class PrivilegedTriggerBase {

	/** The index layer, set before {@link #execute()}. */
	protected IndexLayer indexLayer;

	/** Sets the index layer and runs the job. */
	public void run(IndexLayer indexLayer) throws StorageException {
		this.indexLayer = indexLayer;
		execute();
	}

	/** Does the work. */
	public abstract void execute() throws StorageException;

	/** Returns a logger for this trigger, writing to the server log and to the worker log. */
	protected ILogger getLogger() {
		// A new logger is built on every call, from the current layer and this class's Log4j
		// logger.
		return new WorkerLogger(indexLayer, LogManager.getLogger(getClass()));
	}
}
