/*
 * Groups values under keys in an insertion-ordered map. Each key's ArrayList is created on its
 * first add, so the lists keep insertion order and may hold duplicates.
 */
package org.solmerio.lib.commons.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map from keys to lists of values, keeping the order in which keys were first added. */
public class ListMap<K, V> {

	/** The lists by key. */
	private final Map<K, List<V>> map = new LinkedHashMap<>();

	/** Adds the value to the list of the key; returns true. */
	public boolean add(K key, V value) {
		// ArrayList.add always returns true, so the result never signals a duplicate.
		return map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** Adds the values to the list of the key. */
	public void addAll(K key, Collection<? extends V> values) {
		// Creates the key's list even for an empty collection, so the key then appears in getKeys.
		map.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
	}

	/** Returns the keys. */
	public Set<K> getKeys() {
		return map.keySet();
	}

	/** Returns the list of the key, or null. */
	public List<V> getCollection(K key) {
		return map.get(key);
	}

	/** Returns the list of the key, or an empty list. */
	public List<V> getCollectionOrEmpty(K key) {
		List<V> values = getCollection(key);
		// The fresh empty list is not stored, so adding to it leaves the map unchanged.
		return values == null ? new ArrayList<>() : values;
	}

	/** Returns a map of the keys to arrays of their values. */
	@SuppressWarnings("unchecked")
	public Map<K, V[]> collectionsToArrays(Class<V> type) {
		Map<K, V[]> result = new LinkedHashMap<>();
		// Each array is sized to its list and created with the given runtime element type, in key
		// order.
		map.forEach((key, values) -> result.put(key, values.toArray((V[]) Array.newInstance(type, values.size()))));
		return result;
	}
}
