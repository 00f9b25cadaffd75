/*
 * Pairs cron expressions with trigger classes in two lists matched by index and, on each
 * runDueTriggers call, runs every trigger whose expression matches the minute. The lists are
 * touched only under the instance lock, while the triggers run outside it.
 */
package org.solmerio.engine.index.run.scheduling;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

/**
 * The maintenance triggers that run periodically, each with a cron expression of five fields
 * (minute, hour, day of month, month, day of week), where each field is "*" or a number. The
 * start calls {@link #runDueTriggers(IndexLayer, LocalDateTime)} once a minute.
 */
public class PeriodicMaintenanceJobRegistry {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The single instance. */
	private static final PeriodicMaintenanceJobRegistry INSTANCE = new PeriodicMaintenanceJobRegistry();

	/** The cron expressions, parallel to the trigger classes. */
	private final List<String> cronExpressions = new ArrayList<>();

	/** The trigger classes. */
	private final List<Class<? extends PrivilegedTriggerBase>> triggerClasses = new ArrayList<>();

	/** Returns the single instance. */
	public static PeriodicMaintenanceJobRegistry getInstance() {
		return INSTANCE;
	}

	/** Adds a trigger that runs whenever the cron expression matches. */
	public synchronized void addScheduledTrigger(String cronExpression, Class<? extends PrivilegedTriggerBase> triggerClass) {
		// Only the number of whitespace-separated fields is checked here; a field that is neither
		// "*" nor an integer is accepted and makes matches throw NumberFormatException later.
		if (cronExpression.trim().split("\\s+").length != 5) {
			throw new IllegalArgumentException("A cron expression needs five fields: " + cronExpression);
		}
		cronExpressions.add(cronExpression.trim());
		triggerClasses.add(triggerClass);
	}

	/** Runs the triggers whose cron expression matches the minute. Returns the number run. */
	public int runDueTriggers(IndexLayer indexLayer, LocalDateTime minute) {
		List<Class<? extends PrivilegedTriggerBase>> due = new ArrayList<>();
		// The due classes are copied under the lock so that slow triggers do not block
		// addScheduledTrigger while they run.
		synchronized (this) {
			for (int i = 0; i < cronExpressions.size(); i++) {
				if (matches(cronExpressions.get(i), minute)) {
					due.add(triggerClasses.get(i));
				}
			}
		}
		for (Class<? extends PrivilegedTriggerBase> triggerClass : due) {
			try {
				// A new instance is made through the no-argument constructor for every run. Any
				// exception, including one from making the instance, is logged, and the remaining
				// triggers still run.
				triggerClass.getDeclaredConstructor().newInstance().run(indexLayer);
			} catch (Exception e) {
				LOGGER.error("Maintenance trigger " + triggerClass.getSimpleName() + " failed: " + e.getMessage(), e);
			}
		}
		return due.size();
	}

	/** Returns whether the cron expression matches the minute. */
	static boolean matches(String cronExpression, LocalDateTime minute) {
		String[] fields = cronExpression.split("\\s+");
		int[] values = { minute.getMinute(), minute.getHour(), minute.getDayOfMonth(), minute.getMonthValue(),
				minute.getDayOfWeek().getValue() % 7 };
		for (int i = 0; i < fields.length; i++) {
			if (!fields[i].equals("*") && Integer.parseInt(fields[i]) != values[i]) {
				return false;
			}
		}
		return true;
	}
}
