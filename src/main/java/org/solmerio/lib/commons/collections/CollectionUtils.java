/*
 * Static helpers that build new lists, sets and maps from collections, arrays and pair lists by
 * filtering, mapping, sorting and set arithmetic. Most return fresh, modifiable containers and
 * leave their input untouched. The exceptions are sortByFirst, which reorders its pair list in
 * place, and the asUnmodifiable and empty helpers, which return views or shared empty instances.
 */
package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;

/** Utility methods for collections. */
public class CollectionUtils {

	/** Returns the elements that match the filter, in their order. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> filter) {
		// The collection's iteration order decides the result order, and duplicates that pass are
		// all kept.
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Maps each element of the collection that matches the filter, in their order. */
	public static <S, T> List<T> filterAndMap(Collection<S> collection, Predicate<? super S> filter,
			Function<? super S, ? extends T> mapper) {
		// Filters into an intermediate list first, so the mapper runs only on accepted elements.
		return map(filter(collection, filter), mapper);
	}

	/** Calls the consumer with the elements at the same positions of the two lists, which must be equally long. */
	public static <S, T> void forEach(List<S> first, List<T> second, java.util.function.BiConsumer<? super S, ? super T> consumer) {
		// Sizes are checked before any call, so unequal lists throw before the consumer has seen a
		// single pair.
		if (first.size() != second.size()) {
			throw new IllegalArgumentException("The lists differ in length.");
		}
		for (int i = 0; i < first.size(); i++) {
			consumer.accept(first.get(i), second.get(i));
		}
	}

	/** Maps each element of the collection. */
	public static <S, T> List<T> map(Collection<S> collection, Function<? super S, ? extends T> mapper) {
		// Presized to the input size because exactly one result is added per element.
		List<T> result = new ArrayList<>(collection.size());
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Maps each element of the array. */
	public static <S, T> List<T> map(S[] array, Function<? super S, ? extends T> mapper) {
		// Arrays.asList wraps the array without copying it; the returned list is still new.
		return map(Arrays.asList(array), mapper);
	}

	/** Returns the last element of the list, or null for an empty list. */
	public static <T> T getLast(List<T> list) {
		// An empty list gives null, and so does a list whose last element is null.
		if (list.isEmpty()) {
			return null;
		}
		return list.get(list.size() - 1);
	}

	/** Returns a new sorted list of the elements. */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<T> collection) {
		List<T> result = new ArrayList<>(collection);
		// A null comparator means natural order. List.sort is stable, so equal elements keep their
		// input order.
		result.sort(null);
		return result;
	}

	/** Returns a new list of the elements, sorted by the comparator. */
	public static <T> List<T> sort(Collection<T> collection, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(collection);
		result.sort(comparator);
		return result;
	}

	/** Returns the elements of the first collection that are not in the second, in their order. */
	public static <T> List<T> subtract(Collection<T> collection, Collection<?> toRemove) {
		// toRemove.contains runs once per element, so a large toRemove is faster as a set than as
		// a list.
		return filter(collection, element -> !toRemove.contains(element));
	}

	/** Returns a new array of the elements. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> collection, Class<T> type) {
		// The array is created with the exact size and runtime element type, so toArray fills it
		// rather than allocating another.
		return collection.toArray((T[]) Array.newInstance(type, collection.size()));
	}

	/** Returns the elements of the first collection that are not in the second. */
	public static <T> Set<T> differenceSet(Collection<T> collection, Collection<? extends T> toRemove) {
		// Copying into a HashSet drops both duplicates and order, e.g. [b, a, b] minus [a] gives
		// {b}.
		Set<T> result = new HashSet<>(collection);
		result.removeAll(toRemove);
		return result;
	}

	/** Returns a new hash set of the elements. */
	@SafeVarargs
	public static <T> HashSet<T> asHashSet(T... elements) {
		return new HashSet<>(Arrays.asList(elements));
	}

	/** Returns an empty, unmodifiable map. */
	public static <K, V> Map<K, V> emptyMap() {
		return Collections.emptyMap();
	}

	/** Returns the elements of the collection that the filter accepts, as a set. */
	public static <T> Set<T> filterToSet(Collection<T> collection, Predicate<? super T> filter) {
		Set<T> result = new HashSet<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns an empty, unmodifiable list. */
	public static <T> List<T> emptyList() {
		return Collections.emptyList();
	}

	/** Returns the list, or an empty list for null. */
	public static <T> List<T> emptyIfNull(List<T> list) {
		if (list == null) {
			return emptyList();
		}
		return list;
	}

	/** Sorts the pairs of the list in place by their first elements. */
	public static <S, T> void sortByFirst(PairList<S, T> pairs, Comparator<? super S> comparator) {
		// Copies the pairs out, sorts the copy stably, then clears and refills the list, so pairs
		// with equal first elements keep their relative order. Example: (b,1),(a,2),(b,3) becomes
		// (a,2),(b,1),(b,3).
		List<Pair<S, T>> sorted = new ArrayList<>();
		for (Pair<S, T> pair : pairs) {
			sorted.add(pair);
		}
		sorted.sort((a, b) -> comparator.compare(a.getFirst(), b.getFirst()));
		pairs.clear();
		for (Pair<S, T> pair : sorted) {
			pairs.add(pair.getFirst(), pair.getSecond());
		}
	}

	/** Returns whether the collection is null or empty. */
	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/** Returns any element of the collection, or null if it is empty. */
	public static <T> T getAny(Collection<T> collection) {
		if (collection.isEmpty()) {
			return null;
		}
		// For an unordered collection such as a HashSet, which element comes back is unspecified.
		return collection.iterator().next();
	}

	/** Returns a read-only view of the set. */
	public static <T> Set<T> asUnmodifiable(Set<T> set) {
		return Collections.unmodifiableSet(set);
	}

	/** Returns an unmodifiable view of the list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<T> list) {
		// The wrapper reads through to the list, so later changes to the list are visible.
		return new UnmodifiableList<>(list);
	}

	/** Returns a sorted, unmodifiable copy of the collection. */
	public static <T extends Comparable<? super T>> UnmodifiableList<T> asSortedUnmodifiableList(
			Collection<T> collection) {
		// Sorts into a fresh list first, so the returned view does not follow later changes to the
		// input collection.
		return asUnmodifiable(sort(collection));
	}

	/** Returns a read-only view of the map. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<K, V> map) {
		return new UnmodifiableMap<>(map);
	}

	/** Returns an empty, unmodifiable set. */
	public static <T> Set<T> emptySet() {
		return Collections.emptySet();
	}

	/** Returns a new list of the elements that are not null. */
	public static <T> List<T> filterNullEntries(List<T> list) {
		// Keeps the order of the rest, e.g. [a, null, b] gives [a, b].
		return filter(list, Objects::nonNull);
	}

	/** Returns a new list of the elements in reverse order. */
	public static <T> List<T> reverse(List<T> list) {
		List<T> reversed = new ArrayList<>(list);
		Collections.reverse(reversed);
		return reversed;
	}

	/** Maps each element of the collection with a function that may throw. */
	public static <S, T, E extends Exception> List<T> mapWithException(Collection<S> collection,
			FunctionWithException<? super S, ? extends T, E> mapper) throws E {
		// A thrown E ends the loop and propagates, and no partial list is returned.
		List<T> result = new ArrayList<>(collection.size());
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns a new list of the elements of the first collection followed by those of the second. */
	public static <T> List<T> unionList(Collection<? extends T> first, Collection<? extends T> second) {
		// Duplicates are kept: first's elements come before second's.
		List<T> result = new ArrayList<>(first);
		result.addAll(second);
		return result;
	}

	/** Returns a new hash set of the elements of both collections. */
	public static <T> Set<T> unionSet(Collection<? extends T> first, Collection<? extends T> second) {
		Set<T> result = new HashSet<>(first);
		result.addAll(second);
		return result;
	}

	/** Returns a new hash set of the elements that are in both collections. */
	public static <T> Set<T> intersectionSet(Collection<? extends T> first, Collection<? extends T> second) {
		// retainAll keeps the elements for which second.contains is true, so membership follows
		// the elements' equals.
		Set<T> result = new HashSet<>(first);
		result.retainAll(second);
		return result;
	}

	/** Returns the elements that the filter accepts, in order; the filter may throw. */
	public static <T, E extends Exception> List<T> filterWithException(Collection<T> collection,
			PredicateWithException<? super T, E> filter) throws E {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Returns the set of the mapped elements. */
	public static <S, T> Set<T> mapToSet(Collection<S> collection, Function<? super S, ? extends T> mapper) {
		Set<T> result = new HashSet<>();
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Returns the results of the function on the elements of the two lists at each position. */
	public static <A, B, R> List<R> combine(List<A> first, List<B> second, BiFunction<? super A, ? super B, R> function) {
		List<R> result = new ArrayList<>();
		// forEach checks the sizes, so unequal lists throw IllegalArgumentException before the
		// function is applied at all.
		forEach(first, second, (a, b) -> result.add(function.apply(a, b)));
		return result;
	}
}
