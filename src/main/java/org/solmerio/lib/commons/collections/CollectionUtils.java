package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/** Utility methods for collections. */
public class CollectionUtils {

	/** Returns the elements that match the filter, in their order. */
	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (T element : collection) {
			if (filter.test(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/** Maps each element of the collection. */
	public static <S, T> List<T> map(Collection<S> collection, Function<? super S, ? extends T> mapper) {
		List<T> result = new ArrayList<>(collection.size());
		for (S element : collection) {
			result.add(mapper.apply(element));
		}
		return result;
	}

	/** Maps each element of the array. */
	public static <S, T> List<T> map(S[] array, Function<? super S, ? extends T> mapper) {
		return map(List.of(array), mapper);
	}

	/** Returns a new sorted list of the elements. */
	public static <T extends Comparable<? super T>> List<T> sort(Collection<T> collection) {
		List<T> result = new ArrayList<>(collection);
		result.sort(null);
		return result;
	}

	/** Returns a new list of the elements, sorted by the comparator. */
	public static <T> List<T> sort(Collection<T> collection, Comparator<? super T> comparator) {
		List<T> result = new ArrayList<>(collection);
		result.sort(comparator);
		return result;
	}
}
