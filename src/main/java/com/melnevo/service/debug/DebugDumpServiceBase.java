/*
 * process checks administrative access before any dump is generated, has the subclass write into
 * an in-memory buffer, and returns that buffer as one plain-text response.
 */
package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;

/** Base class of the debug services that dump the contents of an index as plain text, for administrators. */
public abstract class DebugDumpServiceBase extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkAccessAdministrativeServices();
		StringWriter dump = new StringWriter();
		// Closing the PrintWriter flushes it before the buffer is read; if generateDump throws,
		// the writer is still closed and the exception propagates with no partial result.
		try (PrintWriter writer = new PrintWriter(dump)) {
			generateDump(writer);
		}
		return new HttpResult(EMimeType.PLAIN, dump.toString());
	}

	/** Writes the dump. */
	protected abstract void generateDump(PrintWriter writer) throws StorageException;
}
