/*
 * Stores a sequence of pairs as two parallel ArrayLists whose lengths always match, because add
 * and clear change both; reads pair the lists up by index. Iteration, streams and JSON go through
 * toPairs, which builds fresh Pair objects. The filter, mapSecond and toMap helpers index both
 * lists directly and return new containers.
 */
package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.BiConsumer;

import com.fasterxml.jackson.annotation.JsonValue;

/** A list of pairs, stored as two parallel lists. */
public class PairList<S, T> implements Iterable<Pair<S, T>> {

	/** The first elements. */
	private final List<S> firstElements = new ArrayList<>();

	/** The second elements. */
	private final List<T> secondElements = new ArrayList<>();

	/** Returns a list holding the one pair. */
	public static <S, T> PairList<S, T> from(S first, T second) {
		PairList<S, T> list = new PairList<>();
		list.add(first, second);
		return list;
	}

	/** Returns the pairs of the elements at the same positions of the two lists, which must be equally long. */
	public static <S, T> PairList<S, T> zip(List<S> firstList, List<T> secondList) {
		// Checked up front, so unequal lists throw IllegalArgumentException before any pair list
		// is built.
		if (firstList.size() != secondList.size()) {
			throw new IllegalArgumentException("The lists differ in length.");
		}
		PairList<S, T> list = new PairList<>();
		for (int i = 0; i < firstList.size(); i++) {
			list.add(firstList.get(i), secondList.get(i));
		}
		return list;
	}

	/** Returns a new empty pair list. */
	public static <S, T> PairList<S, T> emptyPairList() {
		return new PairList<>();
	}

	/** Returns a collector of pairs into a pair list. */
	public static <S, T> java.util.stream.Collector<ImmutablePair<S, T>, ?, PairList<S, T>> toPairList() {
		// Supplier, accumulator and combiner. The combiner appends the second partial list to the
		// first, which keeps encounter order when the stream is parallel.
		return java.util.stream.Collector.of(PairList::new, (list, pair) -> list.add(pair.getFirst(), pair.getSecond()),
				(first, second) -> {
					// first::add takes two arguments, so this resolves to forEach(BiConsumer)
					// rather than Iterable.forEach.
					second.forEach(first::add);
					return first;
				});
	}

	/** Returns the pairs as a stream. */
	public java.util.stream.Stream<Pair<S, T>> stream() {
		// A sequential stream over iterator(), so each element is a newly built Pair.
		return java.util.stream.StreamSupport.stream(spliterator(), false);
	}

	/** Adds a pair. */
	public void add(S first, T second) {
		firstElements.add(first);
		secondElements.add(second);
	}

	/** Removes all pairs. */
	public void clear() {
		firstElements.clear();
		secondElements.clear();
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
		// Relies on both lists being equally long, so the first list's size is the pair count.
		return firstElements.size();
	}

	/** Returns whether the list holds no pair. */
	public boolean isEmpty() {
		return firstElements.isEmpty();
	}

	/** Returns a new list of the first elements. */
	public List<S> getFirstList() {
		// Delegates to extractFirstList, so callers receive a copy they may change freely.
		return extractFirstList();
	}

	/** Returns a copy of the first elements. */
	public List<S> extractFirstList() {
		return new ArrayList<>(firstElements);
	}

	/** Returns the pairs as a list. */
	public List<Pair<S, T>> toList() {
		List<Pair<S, T>> pairs = new ArrayList<>();
		for (Pair<S, T> pair : this) {
			pairs.add(pair);
		}
		return pairs;
	}

	/** Returns a copy of the second elements. */
	public List<T> extractSecondList() {
		return new ArrayList<>(secondElements);
	}

	/** Returns a new list with the same first elements and the mapped second elements. */
	public <R> PairList<S, R> mapSecond(Function<? super T, ? extends R> mapper) {
		PairList<S, R> result = new PairList<>();
		// The mapper is applied once per pair, in pair order; only the second elements change.
		for (int i = 0; i < size(); i++) {
			result.add(firstElements.get(i), mapper.apply(secondElements.get(i)));
		}
		return result;
	}

	/** Returns the pairs that the filter accepts, in their order. */
	public PairList<S, T> filter(BiPredicate<? super S, ? super T> filter) {
		PairList<S, T> result = new PairList<>();
		for (int i = 0; i < size(); i++) {
			// Both values of a pair are passed together, so the filter can judge a pair as a
			// whole.
			if (filter.test(firstElements.get(i), secondElements.get(i))) {
				result.add(firstElements.get(i), secondElements.get(i));
			}
		}
		return result;
	}

	/** Returns the pairs as a map from first to second, in their order; a later pair wins. */
	public Map<S, T> toMap() {
		Map<S, T> result = new LinkedHashMap<>();
		for (int i = 0; i < size(); i++) {
			// A repeated first element keeps its first position but takes the later value, e.g.
			// (a,1),(b,2),(a,3) gives {a=3, b=2}.
			result.put(firstElements.get(i), secondElements.get(i));
		}
		return result;
	}

	/** Calls the action for each pair, in order. */
	public void forEach(BiConsumer<? super S, ? super T> action) {
		for (int i = 0; i < size(); i++) {
			action.accept(firstElements.get(i), secondElements.get(i));
		}
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Pair<S, T>> iterator() {
		// Iterates over a snapshot built by toPairs, so pairs added during the loop are not seen
		// and raise no ConcurrentModificationException. Removal through this iterator leaves the
		// pair list unchanged.
		return toPairs().iterator();
	}

	/** Returns the pairs in their order; JSON holds a pair list as this list. */
	@JsonValue
	public List<Pair<S, T>> toPairs() {
		// New Pair objects are built on each call, so changing them never reaches this list.
		List<Pair<S, T>> pairs = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			pairs.add(new Pair<>(firstElements.get(i), secondElements.get(i)));
		}
		return pairs;
	}
}
