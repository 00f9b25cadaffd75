/*
 * Carries one read problem as a JSON-mapped value: the commit goes to the base class, and path and
 * message go to final fields. The creator constructor lets Jackson rebuild an entry from the same
 * three properties it writes.
 */
package com.melnevo.index.parse_log;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A problem that the analysis had when it read (scanned or parsed) a file at a commit. */
public class ParseLogEntry extends CommitAssociatedObjectBase {

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** What went wrong. */
	@JsonProperty("message")
	private final String message;

	/** Constructor. */
	@JsonCreator
	public ParseLogEntry(@JsonProperty("commit") CommitDescriptor commit, @JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("message") String message) {
		super(commit);
		this.uniformPath = uniformPath;
		this.message = message;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns what went wrong. */
	public String getMessage() {
		return message;
	}
}
