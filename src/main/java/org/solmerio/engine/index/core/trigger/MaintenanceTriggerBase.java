package org.solmerio.engine.index.core.trigger;

/** A periodic maintenance job, see PeriodicMaintenanceJobRegistry. */
public abstract class MaintenanceTriggerBase extends PrivilegedTriggerBase {
	// Maintenance jobs need nothing beyond a privileged trigger.
}
