package org.solmerio.engine.persistence.store.capability;

/** Capability of a storage system that can describe its state for debugging. */
public interface IStorageInfoCapability {

	/** Returns plain text describing the storage. */
	String getStorageInfo();
}
