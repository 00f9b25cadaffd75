package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** Capability of a storage system that can compact its data, i.e. give unused space back. */
public interface ICompactionCapability {

	/** Compacts the whole storage, logging what it did. */
	void compact(ILogger logger) throws StorageException;
}
