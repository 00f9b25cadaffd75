/*
 * Sends each message first to the given log4j logger. When an index layer is present, it then
 * writes the message as one DetailedWorkerLog entry to both the worker log index and the digest
 * index.
 */
package org.solmerio.engine.index.run.worker;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.GlobalWorkerLogDigestIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** The logger of jobs run by the worker: writes to the server log and to the global worker log and its digest. */
public class WorkerLogger implements ILogger {

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The server log. */
	private final Logger serverLog;

	/** Constructor. */
	public WorkerLogger(IndexLayer indexLayer, Logger serverLog) {
		this.indexLayer = indexLayer;
		this.serverLog = serverLog;
	}

	/** {@inheritDoc} Writes the message to the server log and the worker log. */
	@Override
	public void log(ELogLevel level, String message, Throwable throwable) {
		// The ELogLevel name is looked up as a log4j Level name, so each constant needs a matching
		// log4j level, or Level.valueOf throws IllegalArgumentException.
		serverLog.log(Level.valueOf(level.name()), message, throwable);
		if (indexLayer == null) {
			return;
		}
		String details = null;
		if (throwable != null) {
			StringWriter trace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(trace));
			// The full stack trace becomes the entry's details; without a throwable, the details
			// stay null.
			details = trace.toString();
		}
		try {
			DetailedWorkerLog entry = new DetailedWorkerLog(System.currentTimeMillis(), level, message, details);
			indexLayer.openGlobalIndex(WorkerLogIndex.class).addEntry(entry);
			indexLayer.openGlobalIndex(GlobalWorkerLogDigestIndex.class).addEntry(entry);
		} catch (StorageException e) {
			// Storage failures go to the server log and are not rethrown; if the first index write
			// fails, the digest is not written.
			serverLog.error("Could not write to the worker log: " + e.getMessage(), e);
		}
	}
}
