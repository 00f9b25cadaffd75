package org.solmerio.engine.index.core.trigger;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.IndexLayer;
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

	/** Returns a logger for this trigger, writing to the server log. */
	protected ILogger getLogger() {
		org.apache.logging.log4j.Logger logger = LogManager.getLogger(getClass());
		return new ILogger() {
			@Override
			public void info(String message) {
				logger.info(message);
			}

			@Override
			public void warn(String message) {
				logger.warn(message);
			}

			@Override
			public void warn(String message, Throwable throwable) {
				logger.warn(message, throwable);
			}

			@Override
			public void error(String message) {
				logger.error(message);
			}

			@Override
			public void error(String message, Throwable throwable) {
				logger.error(message, throwable);
			}
		};
	}
}
