/*
 * Stores log entries of one kind in three stores, one per index level, each keyed by the entry's
 * timestamp. addEntry moves an entry to a timestamp that no store uses and writes the detailed
 * JSON, optionally merged with short-form fields. getEntries reads a level's time range back as
 * short entries, getDetailedEntry looks a timestamp up in every store, and purge trims each store
 * to its newest entries.
 */
package org.solmerio.engine.index.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the log indexes. Entries are kept in one store per {@link EIndexLogLevel}, keyed by
 * their timestamp (unique within the index), as the JSON of the detailed entry; the short entries
 * are read from the same JSON.
 *
 * @param <S>
 *            the short form of the entries
 * @param <D>
 *            the detailed form of the entries
 */
public abstract class LogIndexBase<S extends ShortLogEntryBase, D extends DetailedLogEntryBase> extends IndexBase {

	/** The levels by which the entries of a log index are kept apart. */
	public enum EIndexLogLevel {

		/** Information. */
		INFO,

		/** Warnings. */
		WARN,

		/** Errors. */
		ERROR;

		/** Returns the index level that holds entries of the given level. */
		public static EIndexLogLevel fromLogLevel(ELogLevel level) {
			// WARN and ERROR keep their own stores, and every other level falls into INFO. A null
			// level throws a NullPointerException from the switch.
			switch (level) {
			case WARN:
				return WARN;
			case ERROR:
				return ERROR;
			default:
				return INFO;
			}
		}
	}

	/** Guards the search for a free timestamp and the write of a new entry. */
	private static final Object APPEND_LOCK = new Object();

	/** The class of the short entries. */
	private final Class<S> shortEntryClass;

	/** Constructor. */
	protected LogIndexBase(Class<S> shortEntryClass) {
		this.shortEntryClass = shortEntryClass;
	}

	/**
	 * Appends the entry. If its timestamp is already used in this index, the entry is moved to the
	 * next free millisecond, so its timestamp stays unique.
	 */
	public void addEntry(D entry) throws StorageException {
		addEntry(entry, null);
	}

	/**
	 * Appends the entry as {@link #addEntry(DetailedLogEntryBase)} does, storing with it the fields
	 * of the short form that the detailed form lacks (none if the short form is null).
	 */
	protected void addEntry(D entry, S shortEntry) throws StorageException {
		IStore store = openStore(EIndexLogLevel.fromLogLevel(entry.getLevel()));
		// The lock is static, so it is shared by every log index in the process. The search for a
		// free timestamp and the write happen under it, so two appends cannot both take the same
		// free timestamp.
		synchronized (APPEND_LOCK) {
			long timestamp = entry.getTimestamp();
			// Timestamps are unique across all levels, not just within the entry's own level: with
			// 1000 and 1001 used in any store, an entry at 1000 is stored at 1002.
			while (isTimestampUsed(timestamp)) {
				timestamp++;
			}
			// The caller's entry is changed as well, and it is serialized only after this, so the
			// stored JSON carries the final timestamp.
			entry.setTimestamp(timestamp);
			byte[] value = serializeValue(entry);
			if (shortEntry != null) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					ObjectNode merged = (ObjectNode) mapper.readTree(serializeValue(shortEntry));
					// The detailed fields are written over the short ones, so a field present in
					// both keeps the detailed value, and fields that only the short form has are
					// kept.
					merged.setAll((ObjectNode) mapper.readTree(value));
					value = mapper.writeValueAsBytes(merged);
				} catch (IOException e) {
					throw new StorageException("Could not write a value of " + getIndexName() + ": " + e.getMessage(), e);
				}
			}
			store.put(timestampToKey(timestamp), value);
		}
	}

	/**
	 * Returns the short entries of the level written from start (inclusive) to end (exclusive),
	 * newest first.
	 */
	public List<S> getEntries(EIndexLogLevel level, long start, long end) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		openStore(level).scan(new byte[0], (key, value) -> {
			long timestamp = keyToTimestamp(key);
			// The whole level is scanned and then filtered. Start is inclusive and end exclusive,
			// so the range 1000 to 2000 takes 1000 but not 2000.
			if (timestamp >= start && timestamp < end) {
				values.add(value);
			}
		});
		List<S> entries = new ArrayList<>(values.size());
		for (byte[] value : values) {
			entries.add(deserializeValue(value, shortEntryClass));
		}
		// Reversing the scan's ascending timestamp order gives the newest entries first.
		Collections.reverse(entries);
		return entries;
	}

	/**
	 * Keeps only the newest entries of each level, at most maxEntriesPerLevel of them (none if it
	 * is zero or less).
	 */
	public void purge(int maxEntriesPerLevel) throws StorageException {
		for (EIndexLogLevel level : EIndexLogLevel.values()) {
			IStore store = openStore(level);
			List<byte[]> keys = new ArrayList<>();
			store.scan(new byte[0], (key, value) -> keys.add(key));
			// With 10 entries and a maximum of 3, the first 7 are removed. A maximum of zero or
			// less removes all of them, and fewer entries than the maximum give a negative count,
			// which removes nothing.
			int removeCount = keys.size() - Math.max(maxEntriesPerLevel, 0);
			// Keys are timestamps in ascending order, so the oldest come first.
			for (int i = 0; i < removeCount; i++) {
				store.remove(keys.get(i));
			}
		}
	}

	/** Returns the detailed entry with the timestamp, or null if there is none. */
	public D getDetailedEntry(long timestamp) throws StorageException {
		for (EIndexLogLevel level : EIndexLogLevel.values()) {
			byte[] value = openStore(level).get(timestampToKey(timestamp));
			if (value != null) {
				// A timestamp is used by at most one level, so the first store that has it holds
				// the only entry.
				return deserializeValue(value, getDetailedEntryClass());
			}
		}
		return null;
	}

	/** Removes all entries. */
	public void deleteAllEntries() throws StorageException {
		purge(0);
	}

	/** Returns the class of the detailed entries: the second type argument given to this class. */
	@SuppressWarnings("unchecked")
	private Class<D> getDetailedEntryClass() {
		Class<?> type = getClass();
		// Walks up to the class that extends LogIndexBase directly and reads its second type
		// argument, which is DetailedWorkerLog for CriticalEventWorkerLogIndex. That class must
		// name a concrete class there, because a type variable cannot be cast to Class.
		while (type.getSuperclass() != LogIndexBase.class) {
			type = type.getSuperclass();
		}
		return (Class<D>) ((ParameterizedType) type.getGenericSuperclass()).getActualTypeArguments()[1];
	}

	/** Returns whether an entry of any level has the timestamp. */
	private boolean isTimestampUsed(long timestamp) throws StorageException {
		for (EIndexLogLevel level : EIndexLogLevel.values()) {
			if (openStore(level).get(timestampToKey(timestamp)) != null) {
				return true;
			}
		}
		return false;
	}

	/** Opens the store of the level. */
	private IStore openStore(EIndexLogLevel level) throws StorageException {
		return openStore(level.name());
	}

}
