package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A list of pairs, stored as two parallel lists. */
public class PairList<S, T> implements Iterable<Pair<S, T>> {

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

	/** Returns a copy of the first elements. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns a copy of the second elements. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Pair<S, T>> iterator() {
		List<Pair<S, T>> pairs = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			pairs.add(new Pair<>(firstElements.get(i), secondElements.get(i)));
		}
		return pairs.iterator();
	}
}
