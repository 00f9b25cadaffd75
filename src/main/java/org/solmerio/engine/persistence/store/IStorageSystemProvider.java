/*
 * Declares the flat namespace of named raw stores beneath every storage system, which adds its
 * partition prefix to each name before calling it. It also offers a lookup for optional extra
 * capabilities.
 */
package org.solmerio.engine.persistence.store;

import java.util.Optional;

/** Provides the raw named stores that all storage systems are built on. */
public interface IStorageSystemProvider {

	/** Opens (and creates if needed) the store with the given full name. */
	IStore openStore(String name) throws StorageException;

	/** Returns the names of all stores whose name starts with the prefix. */
	java.util.List<String> getStoreNames(String prefix) throws StorageException;

	/** Removes the store with the given full name. */
	void removeStore(String name) throws StorageException;

	/** Puts all entries of the store with the given full name into the store with the target name. */
	void copyStore(String name, String targetName) throws StorageException;

	/** Returns the given capability, if this provider supports it. */
	default <T> Optional<T> getCapability(Class<T> capabilityClass) {
		// A provider offers a capability by implementing that interface itself. This default then
		// returns the provider cast to it, and empty otherwise.
		if (capabilityClass.isInstance(this)) {
			return Optional.of(capabilityClass.cast(this));
		}
		return Optional.empty();
	}

	/** Writes all data and releases the storage. */
	void close();
}
