package org.solmerio.engine.persistence.cache;

/** A cache of data read from the storage, dropped whenever the data may have changed. */
public interface ICache {

	/** Drops all cached data. */
	void clear();
}
