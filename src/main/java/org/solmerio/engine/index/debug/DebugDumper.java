/*
 * Global registry of debug dumpers by name, shared through a static sorted map. Registration,
 * lookup and listing are synchronized on the class; dump looks a dumper up by name, checks that a
 * project-specific dumper got a project id, and then hands it the storage system and writer. Names
 * must be unique, and the map's natural ordering makes listings come out sorted by name.
 */
package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Keeps the registered debug dumpers by name and writes their dumps. */
public class DebugDumper {

	/** The registered dumpers by name. */
	private static final Map<String, IDebugDumper> DUMPERS = new TreeMap<>();

	/** Registers a dumper. A name can be registered only once. */
	public static synchronized void register(IDebugDumper dumper) {
		if (DUMPERS.containsKey(dumper.getName())) {
			throw new IllegalArgumentException("Debug dumper " + dumper.getName() + " is already registered.");
		}
		// A TreeMap rejects a null name, so a dumper without a name cannot be registered.
		DUMPERS.put(dumper.getName(), dumper);
	}

	/** Returns the dumper with the given name, or null if there is none. */
	public static synchronized IDebugDumper getDumper(String name) {
		return DUMPERS.get(name);
	}

	/** Returns all registered dumpers, sorted by name. */
	public static synchronized List<IDebugDumper> getAllDumpers() {
		// A copy is returned, so callers can iterate it while others register new dumpers.
		return new ArrayList<>(DUMPERS.values());
	}

	/**
	 * Writes the dump of the dumper with the given name to the writer. The project id is required for
	 * project-specific dumpers and may be null for the others.
	 */
	public static void dump(String name, SchemaAwareStorageSystem rootStorageSystem, String projectId,
			PrintWriter outputWriter) throws StorageException, IOException {
		IDebugDumper dumper = getDumper(name);
		if (dumper == null) {
			throw new IllegalArgumentException("No debug dumper named " + name + ".");
		}
		if (dumper.isProjectSpecific() && projectId == null) {
			throw new IllegalArgumentException("Debug dumper " + name + " needs a project.");
		}
		// The dump itself runs outside the class lock, so a long dump does not block registration
		// or lookups.
		dumper.dump(rootStorageSystem, projectId, outputWriter);
	}
}
