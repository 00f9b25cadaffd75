/*
 * Groups values under keys in an insertion-ordered map of LinkedHashSets, so each key holds every
 * value once, in first-added order. Iteration yields the live map entries.
 */
package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A map from keys to sets of values, keeping the order in which keys were first added. */
public class SetMap<K, V> implements Iterable<Map.Entry<K, Set<V>>> {

	/** The sets by key. */
	private final Map<K, Set<V>> map = new LinkedHashMap<>();

	/** Adds the value to the set of the key; returns whether it was new there. */
	public boolean add(K key, V value) {
		// Returns false for a value already in the key's set; the set is created on first use.
		return map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
	}

	/** Adds the values to the set of the key, which is created even for no values. */
	public void addAll(K key, java.util.Collection<? extends V> values) {
		map.computeIfAbsent(key, k -> new LinkedHashSet<>()).addAll(values);
	}

	/** Returns the set of the key, or null. */
	public Set<V> getCollection(K key) {
		return map.get(key);
	}

	/** Returns the set of the key, or an empty set. */
	public Set<V> getCollectionOrEmpty(K key) {
		// The shared empty set is unmodifiable and not stored, so it cannot be used to add values.
		return map.getOrDefault(key, Collections.emptySet());
	}

	/** Returns the values of all keys, each once. */
	public List<V> getValues() {
		// Merging into one LinkedHashSet drops values shared by several keys, e.g. a:{1,2} and
		// b:{2,3} give [1, 2, 3].
		Set<V> values = new java.util.LinkedHashSet<>();
		map.values().forEach(values::addAll);
		return new ArrayList<>(values);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Map.Entry<K, Set<V>>> iterator() {
		// The entries come straight from the map, so setValue on an entry or remove on the
		// iterator changes this SetMap.
		return map.entrySet().iterator();
	}
}
