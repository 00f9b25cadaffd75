/*
 * Lists the store names of a storage system and answers which index class owns a store name. The
 * answer comes from a static registry that SchemaAwareStorageSystem fills each time an index is
 * opened, so the registry is shared by all schemas and the latest opening of a class wins.
 */
package org.solmerio.engine.persistence.index.schema;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The schema of a storage system: the names of the stores it holds. */
public class IndexSchema {

	/** The entries of the index classes opened since the start, by simple class name. */
	private static final Map<String, SchemaEntry> OPENED_INDEXES = new ConcurrentHashMap<>();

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

	/** Returns the entry of the store with the name ("IndexClass.store"): the index class as it was last opened. */
	public SchemaEntry getEntry(String name) {
		// Example: "MetaIndex.values" gives "MetaIndex", and a name without a dot is used whole. A
		// class never opened yields an entry under its simple name with no storage options.
		String simpleName = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
		return OPENED_INDEXES.getOrDefault(simpleName, new SchemaEntry(simpleName, EnumSet.noneOf(EStorageOption.class)));
	}

	/** Records that the index class was opened, with or without history access. */
	/* package */ static void registerIndex(Class<?> indexClass, boolean historized) {
		OPENED_INDEXES.put(indexClass.getSimpleName(), new SchemaEntry(indexClass.getName(),
				historized ? EnumSet.of(EStorageOption.HISTORIZED) : EnumSet.noneOf(EStorageOption.class)));
	}
}
