package org.solmerio.engine.persistence.index.schema;

/** A store of the schema: its full name, the index it belongs to and its own name there. */
public class SchemaEntry {

	/** The full name of the store ("Index.store"). */
	private final String storeName;

	/** Constructor. */
	public SchemaEntry(String storeName) {
		this.storeName = storeName;
	}

	/** Returns the full name of the store. */
	public String getStoreName() {
		return storeName;
	}

	/** Returns the name of the index class the store belongs to. */
	public String getIndexClass() {
		int dot = storeName.indexOf('.');
		if (dot < 0) {
			return storeName;
		}
		return storeName.substring(0, dot);
	}
}
