/*
 * Keeps the server-wide log of critical service-layer events, with all storage inherited from
 * LogIndexBase over short and detailed service log entries; the constructor passes the short entry
 * class.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The global log of critical events of the service layer (e.g. projects created or deleted). */
public class CriticalEventLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog>
		implements IGlobalIndex {

	/** Constructor. */
	public CriticalEventLogIndex() {
		super(ShortServiceLog.class);
	}
}
