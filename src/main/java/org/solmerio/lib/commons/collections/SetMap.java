package org.solmerio.lib.commons.collections;

import java.util.Iterator;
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
		return map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Map.Entry<K, Set<V>>> iterator() {
		return map.entrySet().iterator();
	}
}
