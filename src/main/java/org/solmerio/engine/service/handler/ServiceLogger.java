/*
 * Adapts the engine's ILogger to two sinks. Every message goes first to the log4j server log, then
 * into ServiceLogIndex, with the request's user name and any stack trace as details. Each instance
 * is bound to one index layer and one user, both fixed at construction.
 */
package org.solmerio.engine.service.handler;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

/** The logger of services: writes to the server log and to the service log index. */
public class ServiceLogger implements ILogger {

	/** The server log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The user of the request, or null. */
	private final User user;

	/** Constructor. */
	public ServiceLogger(IndexLayer indexLayer, User user) {
		this.indexLayer = indexLayer;
		this.user = user;
	}

	/** {@inheritDoc} Writes the message to both logs. */
	@Override
	public void log(ELogLevel level, String message, Throwable throwable) {
		// The level is mapped by name, so each ELogLevel constant needs a log4j level of the same
		// name.
		LOGGER.log(org.apache.logging.log4j.Level.valueOf(level.name()), message, throwable);
		StringWriter details = new StringWriter();
		if (user != null) {
			details.append("User: ").append(user.getUsername()).append('\n');
		}
		if (throwable != null) {
			throwable.printStackTrace(new PrintWriter(details));
		}
		// The server log is written first, so the message survives when the index write fails.
		// That failure is logged, not thrown, so callers of log never see a StorageException.
		try {
			indexLayer.openGlobalIndex(ServiceLogIndex.class)
					.addEntry(new DetailedServiceLog(System.currentTimeMillis(), level, message, details.toString()));
		} catch (StorageException e) {
			LOGGER.error("Could not write to the service log: " + e.getMessage(), e);
		}
	}
}
