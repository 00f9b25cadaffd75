/*
 * Exposes another map read-only. AbstractMap builds get, containsKey and iteration on entrySet and
 * throws UnsupportedOperationException on put.
 */
package org.solmerio.lib.commons.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** A read-only view of a map. */
public class UnmodifiableMap<K, V> extends AbstractMap<K, V> {

	/** The map. */
	private final Map<K, V> map;

	/** Constructor. */
	public UnmodifiableMap(Map<K, V> map) {
		this.map = map;
	}

	/** {@inheritDoc} */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// Wrapping the map first makes removal and setValue through the entries throw as well.
		return Collections.unmodifiableMap(map).entrySet();
	}
}
