package org.solmerio.lib.commons.function;

/** A runnable that may throw a checked exception. */
@FunctionalInterface
public interface RunnableWithException<E extends Exception> {

	/** Runs. */
	void run() throws E;
}
