/*
 * Pairs the class name of an index with the storage options it was opened with, as returned by
 * IndexSchema.getEntry. The set is kept as passed in, not copied.
 */
package org.solmerio.engine.persistence.index.schema;

import java.util.Set;

/** An entry of an index schema: the index class that owns a store and how it keeps its data. */
public class SchemaEntry {

	/** The name of the index class. */
	private final String indexClass;

	/** The storage options. */
	private final Set<EStorageOption> storageOptions;

	/** Constructor. */
	public SchemaEntry(String indexClass, Set<EStorageOption> storageOptions) {
		this.indexClass = indexClass;
		this.storageOptions = storageOptions;
	}

	/** Returns the name of the index class. */
	public String getIndexClass() {
		return indexClass;
	}

	/** Returns the storage options. */
	public Set<EStorageOption> getStorageOptions() {
		return storageOptions;
	}
}
