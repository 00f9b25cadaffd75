/*
 * Extends the changed-file entry with the file's history entry at that commit, which may be null.
 * The commit, path and change type pass unchanged to the parent constructor.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A file that a commit changed, with the file's history entry at that commit (null if there is none). */
public class RepositoryLogFileHistoryEntry extends RepositoryLogFileEntry {

	/** The file's history entry at the commit, or null. */
	@JsonProperty("historyEntry")
	private final ElementHistoryEntry historyEntry;

	/** Constructor. */
	@JsonCreator
	public RepositoryLogFileHistoryEntry(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("changeType") ERepositoryChangeType changeType,
			@JsonProperty("historyEntry") ElementHistoryEntry historyEntry) {
		super(commit, uniformPath, changeType);
		// A null history entry is kept as is, so callers must check it before reading it.
		this.historyEntry = historyEntry;
	}

	/** Returns the file's history entry at the commit, or null. */
	public ElementHistoryEntry getHistoryEntry() {
		return historyEntry;
	}
}
