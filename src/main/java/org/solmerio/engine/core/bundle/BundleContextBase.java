/*
 * Gives bundle context subclasses a guard that throws an unchecked IllegalStateException when
 * their instance is used before it has been created.
 */
package org.solmerio.engine.core.bundle;

/** Base class of the bundle context, which sets up the parts of a bundle once at start. */
public abstract class BundleContextBase {

	/** Throws if the bundle context has not been created yet. */
	protected static void assertInstanceIsNotNull(BundleContextBase instance) {
		if (instance == null) {
			throw new IllegalStateException("The bundle context has not been created yet.");
		}
	}
}
