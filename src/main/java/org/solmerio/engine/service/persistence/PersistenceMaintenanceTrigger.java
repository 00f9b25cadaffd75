/*
 * Runs periodic storage maintenance only when the raw storage system offers the maintenance
 * capability and otherwise does nothing. The index layer and the logger come from the base
 * trigger.
 */
package org.solmerio.engine.service.persistence;

import java.util.Optional;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IPeriodicMaintenanceCapability;

/**
 * Trigger for calling the {@link IPeriodicMaintenanceCapability} if supported.
 */
public class PersistenceMaintenanceTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		Optional<IPeriodicMaintenanceCapability> maintenanceCapability = indexLayer.getRawStorageSystemProvider()
				.getCapability(IPeriodicMaintenanceCapability.class);
		// A storage system without the capability is skipped silently, so the trigger raises no
		// error for lack of support.
		if (maintenanceCapability.isPresent()) {
			maintenanceCapability.get().performMaintenance(getLogger());
		}
	}

}
