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
}
