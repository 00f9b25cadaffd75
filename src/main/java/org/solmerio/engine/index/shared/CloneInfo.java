/*
 * Holds one clone instance as a Jackson-mapped value: a file's uniform path, an inclusive 1-based
 * line range and the paths of the files with other instances. The JSON creator maps each property
 * by name, so renaming a @JsonProperty key breaks reading of stored data. Only the line range has
 * getters.
 */
package org.solmerio.engine.index.shared;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A clone: lines of a file that occur again elsewhere, with the files holding the other instances. */
public class CloneInfo {

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The first line of the clone (1-based). */
	@JsonProperty("startLine")
	private final int startLine;

	/** The last line of the clone (1-based, inclusive). */
	@JsonProperty("endLine")
	private final int endLine;

	/** The uniform paths of the files that hold other instances of the clone. */
	@JsonProperty("otherFiles")
	private final List<String> otherFiles;

	/** Constructor. */
	@JsonCreator
	public CloneInfo(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("startLine") int startLine,
			@JsonProperty("endLine") int endLine, @JsonProperty("otherFiles") List<String> otherFiles) {
		// The list reference is stored as passed, so changes the caller makes to that list later
		// show up in this clone.
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.otherFiles = otherFiles;
	}

	/** Returns the {@link #startLine}. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the {@link #endLine}. */
	public int getEndLine() {
		return endLine;
	}
}
