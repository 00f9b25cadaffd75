/*
 * Maintenance step that asks the raw storage system for a compaction capability and, when there is
 * one, runs compaction with the trigger's logger.
 */
package com.melnevo.service.admin.compaction;

import java.util.Optional;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;

/** Compacts the storage, if the storage system can do that; scheduled by {@link DatabaseCompactionService}. */
public class DatabaseCompactionTrigger extends MaintenanceTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		Optional<ICompactionCapability> capability = indexLayer.getRawStorageSystemProvider()
				.getCapability(ICompactionCapability.class);
		// Storage without compaction support only logs a warning, and the trigger then ends
		// normally instead of failing.
		if (capability.isEmpty()) {
			getLogger().warn("The storage system in use does not support compaction.");
			return;
		}
		capability.get().compact(getLogger());
	}
}
