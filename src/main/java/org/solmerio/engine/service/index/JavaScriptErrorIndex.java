/*
 * Stores JavaScript errors reported by browsers in a global log built on LogIndexBase, adding only
 * a fixed level and an insert method.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The global log of JavaScript errors reported by browsers, for pages of no (known) project. */
public class JavaScriptErrorIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IGlobalIndex {

	/** The level of all JavaScript errors. */
	public static final ELogLevel JS_LOG_LEVEL = ELogLevel.ERROR;

	/** Constructor. */
	public JavaScriptErrorIndex() {
		super(ShortJavaScriptErrorLog.class);
	}

	/** Appends the error, the short form's fields stored along with the detailed one. */
	public void insertLog(ShortJavaScriptErrorLog shortLog, DetailedJavaScriptErrorLog detailedLog)
			throws StorageException {
		// The base method takes the detailed log first and the short one second, the reverse of
		// this method's parameter order.
		addEntry(detailedLog, shortLog);
	}
}
