package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The digest of the global worker log ({@link WorkerLogIndex}). */
public class GlobalWorkerLogDigestIndex extends WorkerLogDigestIndexBase implements IGlobalIndex {
	// All behaviour is inherited.
}
