/*
 * A pair type that adds nothing to ImmutablePair's two values.
 */
package org.solmerio.lib.commons.collections;

/** A pair of two values. */
public class Pair<S, T> extends ImmutablePair<S, T> {

	/** Constructor. */
	public Pair(S first, T second) {
		super(first, second);
	}
}
