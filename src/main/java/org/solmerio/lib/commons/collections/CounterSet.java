/*
 * Tallies integer counts per key in a LinkedHashMap, and every counting path funnels into inc(key,
 * increment). Because of that map, getKeys, toMap and ties in printValueDistribution all follow
 * the order in which keys were first seen.
 */
package org.solmerio.lib.commons.collections;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Counts how often each key occurs, keeping the order in which keys were first counted. */
public class CounterSet<K> {

	/** The counts by key. */
	private final Map<K, Integer> counts = new LinkedHashMap<>();

	/** Creates an empty counter set. */
	public CounterSet() {
		// nothing to count yet
	}

	/** Creates a counter set that counts each of the keys once per occurrence. */
	public CounterSet(Collection<? extends K> keys) {
		// Each occurrence counts once, e.g. [a, b, a] gives a=2, b=1.
		keys.forEach(this::inc);
	}

	/** Adds one to the count of the key. */
	public void inc(K key) {
		inc(key, 1);
	}

	/** Adds the increment to the count of the key (an increment of 0 makes the key known with count 0). */
	public void inc(K key, int increment) {
		// merge stores the increment for a new key and adds it otherwise. A sum of zero keeps the
		// key, since merge only removes a key on a null result: inc(a, 2) then inc(a, -2) leaves a
		// with count 0.
		counts.merge(key, increment, Integer::sum);
	}

	/** Adds the increment to the count of each key. */
	public void incAll(Collection<? extends K> keys, int increment) {
		keys.forEach(key -> inc(key, increment));
	}

	/** Adds the counts of the other counter set to this one. */
	public void add(CounterSet<? extends K> other) {
		// Goes through inc, so keys new to this set are appended after the existing ones.
		other.counts.forEach(this::inc);
	}

	/** Returns the keys that were counted. */
	public Set<K> getKeys() {
		// A live view of the map's keys: later counts appear in it, and removing a key through it
		// drops that key's count.
		return counts.keySet();
	}

	/** Returns the count of the key, 0 for a key never counted. */
	public int getValue(K key) {
		return counts.getOrDefault(key, 0);
	}

	/** Returns the sum of all counts. */
	public int getTotal() {
		return counts.values().stream().mapToInt(Integer::intValue).sum();
	}

	/** Returns the counts by key as a new map. */
	public Map<K, Integer> toMap() {
		// A copy in first-counted order, so changing it leaves the counts alone.
		return new LinkedHashMap<>(counts);
	}

	/** Prints one line "key: count" per key, ordered by count (ascending or descending). */
	public void printValueDistribution(PrintWriter writer, boolean ascending) {
		List<Map.Entry<K, Integer>> entries = new ArrayList<>(counts.entrySet());
		Comparator<Map.Entry<K, Integer>> byCount = Map.Entry.comparingByValue();
		// The sort is stable, so keys with equal counts print in first-counted order.
		entries.sort(ascending ? byCount : byCount.reversed());
		for (Map.Entry<K, Integer> entry : entries) {
			writer.println(entry.getKey() + ": " + entry.getValue());
		}
		// Flushes but does not close the writer, which stays with the caller.
		writer.flush();
	}
}
