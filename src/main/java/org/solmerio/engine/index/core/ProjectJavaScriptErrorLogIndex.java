/*
 * Project log of browser-reported JavaScript errors, kept as short and detailed entries by the
 * shared log base class.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The log of JavaScript errors reported by browsers for pages of a project. */
public class ProjectJavaScriptErrorLogIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IProjectIndex {

	/** Constructor. */
	public ProjectJavaScriptErrorLogIndex() {
		super(ShortJavaScriptErrorLog.class);
	}

	/** Appends the error, the short form's fields stored along with the detailed one. */
	public void insertLog(ShortJavaScriptErrorLog shortLog, DetailedJavaScriptErrorLog detailedLog)
			throws StorageException {
		// The base method takes the detailed entry first and the short one second, the reverse of
		// this method's parameters.
		addEntry(detailedLog, shortLog);
	}
}
