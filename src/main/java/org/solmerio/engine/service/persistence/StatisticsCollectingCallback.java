/*
 * Adds up the bytes of the keys and the bytes of the values over every pair passed to callback,
 * and the getters read the totals afterwards.
 */
package org.solmerio.engine.service.persistence;

import org.solmerio.engine.persistence.store.IKeyValueCallback;

/** Sums the sizes of the keys and values of the entries it is called for. */
public class StatisticsCollectingCallback implements IKeyValueCallback {

	/** The summed size of the keys in bytes. */
	private long keySize = 0;

	/** The summed size of the values in bytes. */
	private long valueSize = 0;

	/** {@inheritDoc} */
	@Override
	public void callback(byte[] key, byte[] value) {
		// Totals build up over all calls and are never reset, so one instance covers one pass over
		// the store.
		keySize += key.length;
		valueSize += value.length;
	}

	/** Returns the summed size of the keys in bytes. */
	public long getKeySize() {
		return keySize;
	}

	/** Returns the summed size of the values in bytes. */
	public long getValueSize() {
		return valueSize;
	}
}
