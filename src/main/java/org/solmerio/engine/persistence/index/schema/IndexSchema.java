package org.solmerio.engine.persistence.index.schema;

import java.util.ArrayList;
import java.util.List;

/** The schema of a storage system: the names of the stores it holds. */
public class IndexSchema {

	/** The names of the stores. */
	private final List<String> entryNames;

	/** Constructor. */
	public IndexSchema(List<String> entryNames) {
		this.entryNames = new ArrayList<>(entryNames);
	}

	/** Returns the names of the stores. */
	public List<String> getEntryNames() {
		return entryNames;
	}

	/**
	 * Returns the entry of the store with the name, either the full name or the name within its index
	 * ("Index.name"), or null if there is no such store.
	 */
	public SchemaEntry getEntry(String name) {
		for (String entryName : entryNames) {
			if (entryName.equals(name) || entryName.endsWith("." + name)) {
				return new SchemaEntry(entryName);
			}
		}
		return null;
	}
}
