package org.solmerio.engine.persistence.store;

/** A key-value store of byte arrays, ordered by key. */
public interface IStore {

	/** Returns the value of the key, or null if there is none. */
	byte[] get(byte[] key) throws StorageException;

	/** Stores the value under the key. */
	void put(byte[] key, byte[] value) throws StorageException;

	/** Removes the key. */
	void remove(byte[] key) throws StorageException;

	/** Calls the callback for each entry whose key starts with the prefix, in key order. */
	void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException;
}
