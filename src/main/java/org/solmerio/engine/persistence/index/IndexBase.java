/*
 * Gives every index its link to a storage system and the helpers for naming, opening and encoding
 * its stores. The storage system constructs a subclass reflectively and must call init before
 * anything else, because every other member reads the fields init sets. getIndexName joins the
 * class name and the discriminator, openStore puts that name before each store name, and the
 * static helpers turn values into JSON bytes and timestamps into sortable keys.
 */
package org.solmerio.engine.persistence.index;

import java.nio.ByteBuffer;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.commons.util.JsonUtils;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of all indexes. An index is created by its storage system with the no-argument
 * constructor and then initialized; it keeps its data in stores of that storage system.
 */
public abstract class IndexBase {

	/** The storage system this index was opened in. */
	protected SchemaAwareStorageSystem storageSystem;

	/** The history access, or null for the plain (non-historized) data. */
	protected HistoryAccessOption historyOption;

	/** The discriminator of an index with a dynamic name, else null. */
	protected String discriminator;

	/** Called by the storage system right after construction. */
	public void init(SchemaAwareStorageSystem storageSystem, String discriminator,
			HistoryAccessOption historyOption) {
		this.storageSystem = storageSystem;
		this.discriminator = discriminator;
		this.historyOption = historyOption;
	}

	/** Returns the storage system the index was opened in. */
	public SchemaAwareStorageSystem getStorageSystem() {
		return storageSystem;
	}

	/** Returns the name of the index: its class name, with the discriminator if it has one. */
	public String getIndexName() {
		// The simple class name is used, so two index classes with the same simple name in
		// different packages get the same store names.
		String name = getClass().getSimpleName();
		if (discriminator != null) {
			// Example: class MetaIndex with discriminator "a" gives "MetaIndex/a".
			return name + "/" + discriminator;
		}
		return name;
	}

	/** Opens the store of this index with the given name, as of the history access option. */
	protected IStore openStore(String storeName) throws StorageException {
		// Index name "MetaIndex" and store "values" give "MetaIndex.values". The storage system
		// then adds its partition prefix and, when historyOption is set, wraps the store in a
		// history view.
		return storageSystem.openStore(getIndexName() + "." + storeName, historyOption);
	}

	/** Returns the stored form of a value: its JSON as UTF-8. */
	protected static byte[] serializeValue(Object value) {
		return StringUtils.stringToBytes(JsonUtils.serializeToJSON(value));
	}

	/** Reads a value stored with {@link #serializeValue(Object)}. */
	protected <T> T deserializeValue(byte[] value, Class<T> type) throws StorageException {
		try {
			// A JSON failure surfaces as a StorageException naming this index, so callers handle
			// only one checked type.
			return JsonUtils.deserializeFromJson(StringUtils.bytesToString(value), type);
		} catch (SolmeRioException e) {
			throw new StorageException("Could not read a value of " + getIndexName() + ": " + e.getMessage(), e);
		}
	}

	/** Returns the key of a timestamp: 8 bytes, big-endian, so keys sort by time. */
	protected static byte[] timestampToKey(long timestamp) {
		// Example: 1000 gives the bytes 00 00 00 00 00 00 03 E8. The fixed width and big-endian
		// order make byte order match numeric order for non-negative timestamps.
		return ByteBuffer.allocate(Long.BYTES).putLong(timestamp).array();
	}

	/** Returns the timestamp of a key made by {@link #timestampToKey(long)}. */
	protected static long keyToTimestamp(byte[] key) {
		// The key must hold at least 8 bytes, and only the first 8 are read.
		return ByteBuffer.wrap(key).getLong();
	}
}
