/*
 * Checks by reflection that every non-static String field whose lowercase name ends in "schedule"
 * holds five whitespace-separated cron fields, and returns the message for the first field that
 * does not.
 */
package org.solmerio.engine.index.option;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Checks the schedules of options: a String field whose name ends in "schedule" holds a cron expression of five
 * fields (minute, hour, day of month, month, day of week), each "*" or a number, or is empty.
 */
public class ScheduleOptionUtils {

	/** Returns null if all schedules of the option are valid, else what is wrong. */
	public static String validateScheduleOptions(IOption option) {
		if (option == null) {
			return null;
		}
		for (Field field : ReflectionUtils.getAllFields(option.getClass())) {
			if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())
					|| !field.getName().toLowerCase().endsWith("schedule")) {
				continue;
			}
			field.setAccessible(true);
			String schedule;
			try {
				schedule = (String) field.get(option);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			if (schedule != null && !schedule.isBlank() && !schedule.trim().matches("(\\*|\\d+)(\\s+(\\*|\\d+)){4}")) {
				return "Invalid schedule '" + schedule + "' in " + field.getName()
						+ ": five fields (minute hour day month weekday), each '*' or a number, are needed.";
			}
		}
		return null;
	}
}
