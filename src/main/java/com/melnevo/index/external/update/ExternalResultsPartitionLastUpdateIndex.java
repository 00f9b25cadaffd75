/*
 * Stores one Long value per key through ValueIndexBase and marks itself as a project index; all
 * storage behaviour comes from the base class.
 */
package com.melnevo.index.external.update;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;

/** The time of the last integrated upload of each partition of external results, historized, by partition. */
public class ExternalResultsPartitionLastUpdateIndex extends ValueIndexBase<Long>
		implements IProjectIndex {

	/** Constructor. */
	public ExternalResultsPartitionLastUpdateIndex() {
		// Passes the value type to the base class, which needs it to handle stored values as Long.
		super(Long.class);
	}
}
