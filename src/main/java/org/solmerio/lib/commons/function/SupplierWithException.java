package org.solmerio.lib.commons.function;

/** A supplier that may throw a checked exception. */
@FunctionalInterface
public interface SupplierWithException<T, E extends Exception> {

	/** Returns the value. */
	T get() throws E;
}
