/*
 * A named producer of a human-readable dump of stored data, either for one project or for the
 * whole server. create wraps a name, a project flag and an IDumpAction lambda into an instance, so
 * dumpers can be registered with DebugDumper without writing a class; the wrapper forwards each
 * dump call with its arguments unchanged.
 */
package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Writes a human-readable dump of stored data for debugging; registered with {@link DebugDumper}. */
public interface IDebugDumper {

	/** Returns the name under which the dumper is registered. */
	String getName();

	/** Returns whether the dumper dumps the data of one project, so it needs a project id. */
	boolean isProjectSpecific();

	/** Writes the dump (of the project if project-specific) to the writer. */
	void dump(SchemaAwareStorageSystem rootStorageSystem, String projectId, PrintWriter outputWriter)
			throws StorageException, IOException;

	/** Creates a dumper from its name, whether it is project-specific and the code that writes the dump. */
	static IDebugDumper create(String name, boolean projectSpecific, IDumpAction action) {
		// The anonymous class captures the three arguments and returns them or delegates to the
		// action on each call.
		return new IDebugDumper() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public boolean isProjectSpecific() {
				return projectSpecific;
			}

			@Override
			public void dump(SchemaAwareStorageSystem rootStorageSystem, String projectId, PrintWriter outputWriter)
					throws StorageException, IOException {
				// The project id is passed as given, so the action sees null for dumpers that are
				// not project-specific.
				action.dump(rootStorageSystem, projectId, outputWriter);
			}
		};
	}

	/** The code that writes a dump. */
	@FunctionalInterface
	interface IDumpAction {

		/**
		 * Writes the dump to the writer. The root storage system is the global one; the project id is
		 * null for dumpers that are not project-specific.
		 */
		void dump(SchemaAwareStorageSystem rootStorageSystem, String projectId, PrintWriter outputWriter)
				throws StorageException, IOException;
	}
}
