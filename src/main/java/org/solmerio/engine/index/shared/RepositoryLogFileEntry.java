/*
 * Pairs a commit, held by the base class, with the uniform path of one file it touched and the
 * kind of change. isDeleted is derived from the change type and excluded from JSON, so only the
 * stored fields are written.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One file that a commit changed, with the kind of change. */
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase {

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** How the file was changed. */
	@JsonProperty("changeType")
	private final ERepositoryChangeType changeType;

	/** Constructor. */
	@JsonCreator
	public RepositoryLogFileEntry(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("changeType") ERepositoryChangeType changeType) {
		super(commit);
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns how the file was changed. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns whether the commit deleted the file. */
	@JsonIgnore
	public boolean isDeleted() {
		// Compares against DELETE only; any other change type, or a null one, gives false.
		return changeType == ERepositoryChangeType.DELETE;
	}
}
