/*
 * Masks and restores password strings on option objects by reflection. Before an option is sent
 * out, maskPasswords overwrites each non-empty password field in place; when an edited option
 * comes back, unmaskPasswords puts the stored value back wherever the mask is still present.
 * Password fields are the non-static String fields whose lowercase name contains "password", found
 * the same way for both calls.
 */
package org.solmerio.engine.index.option;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Hides the passwords of options from clients: a String field whose name contains "password" is sent masked, and a
 * masked value sent back keeps the stored password.
 */
public class PasswordOptionUtils {

	/** The value sent instead of a password. */
	public static final String MASKED_PASSWORD = "_#_mskd_#_";

	/** Replaces the non-empty passwords of the option by the mask. */
	public static void maskPasswords(IOption option) {
		if (option == null) {
			return;
		}
		for (Field field : getPasswordFields(option)) {
			// Null and empty passwords stay as they are, so a client can tell an unset password
			// from a set one.
			if (get(field, option) != null && !get(field, option).isEmpty()) {
				set(field, option, MASKED_PASSWORD);
			}
		}
	}

	/** Replaces masked passwords of the new option by those of the existing option (or empty if there is none). */
	public static void unmaskPasswords(IOption option, IOption existingOption) {
		if (option == null) {
			return;
		}
		for (Field field : getPasswordFields(option)) {
			// Only fields still holding exactly the mask are restored; any other value, including
			// empty, is kept as the new password.
			if (MASKED_PASSWORD.equals(get(field, option))) {
				String existing = "";
				// The fields come from the new option's class, so they are read from the existing
				// option only when it has that same class; otherwise the password becomes empty.
				if (existingOption != null && existingOption.getClass() == option.getClass()) {
					existing = get(field, existingOption);
				}
				set(field, option, existing);
			}
		}
	}

	/** Returns the password fields of the option. */
	private static Iterable<Field> getPasswordFields(IOption option) {
		// setAccessible is applied while collecting, so get and set can reach private fields.
		return ReflectionUtils.getAllFields(option.getClass()).stream()
				.filter(field -> field.getType() == String.class && !Modifier.isStatic(field.getModifiers())
						&& field.getName().toLowerCase().contains("password"))
				.peek(field -> field.setAccessible(true)).toList();
	}

	/** Reads the field. */
	private static String get(Field field, IOption option) {
		try {
			return (String) field.get(option);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the field. */
	private static void set(Field field, IOption option, String value) {
		try {
			field.set(option, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
