/*
 * Stores typed values as JSON under string keys in a "values" store, and keeps the time of the
 * last modification in a separate "meta" store. Every write path first changes the values and then
 * calls recordChange, so getLastChangeTimestamp moves forward with every write, including writes
 * of an empty collection. Subclasses fix the value class through the constructor, and all reads
 * use it for deserialization.
 */
package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index of values by string key, stored as JSON, that remembers when it was last changed.
 */
public abstract class ChangeTrackingValueIndexBase<V> extends IndexBase {

	/** The key under which the time of the last change is kept. */
	private static final byte[] LAST_CHANGE_KEY = StringUtils.stringToBytes("last-change");

	/** The class of the values. */
	private final Class<V> valueClass;

	/** Constructor. */
	protected ChangeTrackingValueIndexBase(Class<V> valueClass) {
		this.valueClass = valueClass;
	}

	/** Returns the value of the key, or null. */
	public V getValue(String key) throws StorageException {
		byte[] value = openStore("values").get(StringUtils.stringToBytes(key));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, valueClass);
	}

	/** Returns the values of the keys, in order, with null for a key without value. */
	public List<V> getValues(List<String> keys) throws StorageException {
		List<V> values = new ArrayList<>();
		for (String key : keys) {
			// This overload keeps null for keys without a value, so the result lines up with the
			// input. A List argument always selects this overload over the Collection overload
			// below, which drops missing keys.
			values.add(getValue(key));
		}
		return values;
	}

	/** Sets the value of the key. */
	public void setValue(String key, V value) throws StorageException {
		openStore("values").put(StringUtils.stringToBytes(key), serializeValue(value));
		// The change time is recorded after the value is written, so a failure there leaves the
		// value stored without a newer timestamp.
		recordChange();
	}

	/** Removes the key. */
	public void removeValue(String key) throws StorageException {
		removeValues(List.of(key));
	}

	/** Removes the keys. */
	public void removeValues(Collection<String> keys) throws StorageException {
		IStore store = openStore("values");
		for (String key : keys) {
			store.remove(StringUtils.stringToBytes(key));
		}
		// The change is recorded even when no key existed or the collection is empty.
		recordChange();
	}

	/** Returns all keys, sorted. */
	public List<String> getAllKeys() throws StorageException {
		List<String> keys = new ArrayList<>();
		openStore("values").scan(new byte[0], (key, value) -> keys.add(StringUtils.bytesToString(key)));
		return keys;
	}

	/** Returns all entries, sorted by key. */
	public PairList<String, V> getAllEntries() throws StorageException {
		PairList<String, V> entries = new PairList<>();
		List<byte[][]> raw = new ArrayList<>();
		openStore("values").scan(new byte[0], (key, value) -> raw.add(new byte[][] { key, value }));
		// Values are deserialized only after the scan has collected all raw pairs.
		for (byte[][] entry : raw) {
			entries.add(StringUtils.bytesToString(entry[0]), deserializeValue(entry[1], valueClass));
		}
		return entries;
	}

	/** Returns the entries whose key starts with the prefix, sorted by key. */
	public PairList<String, V> getEntriesStartingWith(String prefix) throws StorageException {
		PairList<String, V> entries = new PairList<>();
		List<byte[][]> raw = new ArrayList<>();
		// The prefix is the scan's start key, e.g. prefix "a/" returns "a/x" and "a/y" in key
		// order.
		openStore("values").scan(StringUtils.stringToBytes(prefix), (key, value) -> raw.add(new byte[][] { key, value }));
		for (byte[][] entry : raw) {
			entries.add(StringUtils.bytesToString(entry[0]), deserializeValue(entry[1], valueClass));
		}
		return entries;
	}

	/** Returns the values of the keys that have one, in the order of the keys. */
	public List<V> getValues(Collection<String> keys) throws StorageException {
		List<V> values = new ArrayList<>();
		for (String key : keys) {
			V value = getValue(key);
			// Missing keys are skipped, so the result can be shorter than the input and positions
			// no longer match keys.
			if (value != null) {
				values.add(value);
			}
		}
		return values;
	}

	/** Sets the values of the keys. */
	public void setValues(PairList<String, V> entries) throws StorageException {
		IStore store = openStore("values");
		for (int i = 0; i < entries.size(); i++) {
			// Every pair is written before one change is recorded for the whole batch.
			store.put(StringUtils.stringToBytes(entries.getFirst(i)), serializeValue(entries.getSecond(i)));
		}
		recordChange();
	}

	/** Returns the time of the last change, if the index was ever changed. */
	public Optional<Long> getLastChangeTimestamp() throws StorageException {
		byte[] value = openStore("meta").get(LAST_CHANGE_KEY);
		if (value == null) {
			return Optional.empty();
		}
		// The time is kept as decimal text and parsed back to milliseconds.
		return Optional.of(Long.parseLong(StringUtils.bytesToString(value)));
	}

	/** Records that the index was changed now; each change gets a later time than the one before. */
	protected void recordChange() throws StorageException {
		// Taking the maximum with the previous value plus one keeps the times strictly increasing
		// even if the clock stands still or goes back. For example, previous 1,000 and clock 1,000
		// give 1,001, while clock 1,005 gives 1,005. An index that was never changed starts from 0
		// + 1.
		long now = Math.max(System.currentTimeMillis(), getLastChangeTimestamp().orElse(0L) + 1);
		openStore("meta").put(LAST_CHANGE_KEY, StringUtils.stringToBytes(String.valueOf(now)));
	}

}
