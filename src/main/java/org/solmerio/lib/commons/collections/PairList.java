package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.List;

/** A list of pairs, stored as two parallel lists. */
public class PairList<S, T> {

	/** The first elements. */
	private final List<S> firstElements = new ArrayList<>();

	/** The second elements. */
	private final List<T> secondElements = new ArrayList<>();

	/** Adds a pair. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Returns the first element of the pair at the index. */
	public S getFirst(int index) {
		return firstElements.get(index);
	}

	/** Returns the second element of the pair at the index. */
	public T getSecond(int index) {
		return secondElements.get(index);
	}

	/** Returns the number of pairs. */
	public int size() {
		return firstElements.size();
	}

	/** Returns whether the list holds no pair. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Returns a new list of the first elements. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a new list of the second elements. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}
}
