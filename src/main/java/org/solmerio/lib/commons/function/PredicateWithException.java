package org.solmerio.lib.commons.function;

/** A predicate that may throw the exception E. */
@FunctionalInterface
public interface PredicateWithException<T, E extends Exception> {

	/** Returns whether the element is accepted. */
	boolean test(T element) throws E;
}
