package org.solmerio.lib.commons.collections;

/** A pair of two values. */
public class Pair<S, T> {

	/** The first value. */
	private final S first;

	/** The second value. */
	private final T second;

	/** Constructor. */
	public Pair(S first, T second) {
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
}
