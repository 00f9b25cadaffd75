/*
 * Stores one CompilationCommand per uniform path in a change-tracking value index. getCommands is
 * a named pass-through to the base class's batch read.
 */
package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.index.shared.CompilationCommand;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** The compile commands of a project's files, by uniform path. */
public class CompileCommandIndex extends ChangeTrackingValueIndexBase<CompilationCommand> implements IProjectIndex {

	/** Constructor. */
	public CompileCommandIndex() {
		super(CompilationCommand.class);
	}

	/** Returns the commands of the uniform paths, in order; null for a path without command. */
	public List<CompilationCommand> getCommands(List<String> uniformPaths) throws StorageException {
		// This delegates directly, so the ordering and the null for a missing path both come from
		// the base class's getValues.
		return getValues(uniformPaths);
	}
}
