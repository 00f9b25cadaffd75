/*
 * Immutable, serializable pair of timestamps marking the first and the most recent commit of a
 * project's repositories. It is read from and written to JSON under the field names and exported
 * as a TypeScript type.
 */
package org.solmerio.engine.service.repository;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A summary of the repositories of a project: the times of their first and of their most recent commit. */
@ExportToTypeScript
public class RepositorySummary implements Serializable {

	/** Serial Version. */
	private static final long serialVersionUID = 1L;

	/** The timestamp of the first commit. */
	@JsonProperty("firstCommit")
	private final long firstCommit;

	/** The timestamp of the most recent commit. */
	@JsonProperty("mostRecentCommit")
	private final long mostRecentCommit;

	/** Constructor, also used for JSON deserialization. */
	@JsonCreator
	public RepositorySummary(@JsonProperty("firstCommit") long firstCommit,
			@JsonProperty("mostRecentCommit") long mostRecentCommit) {
		// Both values are stored unchanged, and the class never derives or recomputes either
		// timestamp.
		this.firstCommit = firstCommit;
		this.mostRecentCommit = mostRecentCommit;
	}

	/** Returns the timestamp of the first commit. */
	public long getFirstCommit() {
		return firstCommit;
	}

	/** Returns the timestamp of the most recent commit. */
	public long getMostRecentCommit() {
		return mostRecentCommit;
	}
}
