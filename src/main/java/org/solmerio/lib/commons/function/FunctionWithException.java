package org.solmerio.lib.commons.function;

/** A function that may throw a checked exception. */
@FunctionalInterface
public interface FunctionWithException<S, T, E extends Exception> {

	/** Returns the value for the argument. */
	T apply(S argument) throws E;
}
