/*
 * Holds two values set by the constructor and read through getters. toString renders them as
 * "(first, second)", e.g. "(a, 1)".
 */
package org.solmerio.lib.commons.collections;

/** A pair of two values that are not changed. */
public class ImmutablePair<S, T> {

	/** The first value. */
	protected S first;

	/** The second value. */
	protected T second;

	/** Constructor. */
	public ImmutablePair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
