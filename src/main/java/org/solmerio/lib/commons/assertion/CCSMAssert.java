/*
 * Guards program invariants: every check reduces to fail, which always throws AssertionError. A
 * check that returns therefore means its condition held.
 */
package org.solmerio.lib.commons.assertion;

import java.util.Collection;

/** Checks of conditions that hold unless the program is wrong; a failed check throws {@link AssertionError}. */
public class CCSMAssert {

	/** Fails with the message. */
	public static void fail(String message) {
		throw new AssertionError(message);
	}

	/** Fails with the message and the cause. */
	public static void fail(String message, Throwable cause) {
		throw new AssertionError(message, cause);
	}

	/** Fails unless the condition holds. */
	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			// The caller evaluates the message argument even when the check passes.
			fail(message);
		}
	}

	/** Fails if the condition holds. */
	public static void isFalse(boolean condition, String message) {
		// Negates and reuses isTrue, so both checks fail in the same way with the same message.
		isTrue(!condition, message);
	}

	/** Fails unless the object is not null. */
	public static void isNotNull(Object object) {
		// Passes a fixed default message to the two-argument form.
		isNotNull(object, "Unexpected null value.");
	}

	/** Fails unless the object is not null. */
	public static void isNotNull(Object object, String message) {
		if (object == null) {
			fail(message);
		}
	}

	/** Fails unless the string is neither null nor empty. */
	public static void isNotEmpty(String text, String message) {
		// Null is tested before isEmpty is called, so both null and "" fail with the message
		// instead of a NullPointerException.
		if (text == null || text.isEmpty()) {
			fail(message);
		}
	}

	/** Fails unless the collection is neither null nor empty. */
	public static void isNotEmpty(Collection<?> collection, String message) {
		if (collection == null || collection.isEmpty()) {
			fail(message);
		}
	}
}
