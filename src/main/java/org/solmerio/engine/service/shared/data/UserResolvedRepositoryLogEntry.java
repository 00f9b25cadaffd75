/*
 * Wraps a repository log entry together with its author resolved to a user, so that both serialize
 * as one object. The constructor passes the entry to the superclass constructor and keeps the
 * given user as it is. That user may be null. The list of changed files starts empty, and callers
 * fill it through its getter.
 */
package org.solmerio.engine.service.shared.data;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A repository log entry with the user that its author names and, on request, the files that the commit changed. */
public class UserResolvedRepositoryLogEntry extends RepositoryLogEntry {

	/** The author as a user, sanitized. */
	@JsonProperty("authorUser")
	private final User authorUser;

	/** The files that the commit changed, with their history; empty unless asked for. */
	@JsonProperty("logFileHistoryEntries")
	private final List<RepositoryLogFileHistoryEntry> logFileHistoryEntries = new ArrayList<>();

	/** Constructor. */
	public UserResolvedRepositoryLogEntry(RepositoryLogEntry entry, User authorUser) {
		super(entry);
		this.authorUser = authorUser;
	}

	/** Returns the author as a user. */
	public User getAuthorUser() {
		return authorUser;
	}

	/** Returns the files that the commit changed (modifiable). */
	public List<RepositoryLogFileHistoryEntry> getLogFileHistoryEntries() {
		// The live internal list is returned, and nothing in this class adds to it, so callers
		// fill it directly.
		return logFileHistoryEntries;
	}
}
