/*
 * Looks up an enum constant by its name regardless of case, and returns null for a null or unknown
 * name.
 */
package org.solmerio.lib.commons.enums;

/** Utility methods for enums. */
public class EnumUtils {

	/** Returns the constant whose name equals the name, ignoring case, or null if there is none. */
	public static <T extends Enum<T>> T valueOfIgnoreCase(Class<T> enumClass, String name) {
		if (name == null) {
			return null;
		}
		// Constants are tried in declaration order, e.g. "green" gives ETrafficLightColor.GREEN.
		for (T constant : enumClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return null;
	}
}
