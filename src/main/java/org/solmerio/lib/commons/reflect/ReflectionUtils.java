/*
 * Collects the fields declared by a class and every superclass, including private and static ones,
 * and finds a field by name among them.
 */
package org.solmerio.lib.commons.reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Utility methods for reflection. */
public class ReflectionUtils {

	/** Returns the fields declared by the class and its super classes. */
	public static List<Field> getAllFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		// Fields are added subclass first and walking stops after Object, whose superclass is
		// null. For an interface, only the interface's own fields are included.
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				fields.add(field);
			}
		}
		return fields;
	}

	/** Returns the field with the name, declared by the class or a super class, or null. */
	public static Field getField(Class<?> type, String name) {
		// Because the subclass comes first in the list, a field that hides a superclass field of
		// the same name is the one returned.
		for (Field field : getAllFields(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
}
