package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/** Capability of a storage system that needs periodic maintenance. */
public interface IPeriodicMaintenanceCapability {

	/** Performs the maintenance. */
	void performMaintenance(ILogger logger) throws StorageException;
}
