/*
 * Global log index that holds service-layer entries in short and detailed form, built on the
 * shared log index base and marked as a global index.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The global log of the service layer. */
public class ServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog>
		implements IGlobalIndex {

	/** Constructor. */
	public ServiceLogIndex() {
		super(ShortServiceLog.class);
	}
}
