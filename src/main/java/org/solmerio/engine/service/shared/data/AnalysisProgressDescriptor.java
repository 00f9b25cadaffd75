/*
 * Pairs the analysis progress of one commit with that commit's repository log entry, so that
 * Jackson writes both together under the names "progress" and "logEntry".
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;

/** The analysis progress of a commit together with its repository log entry. */
public class AnalysisProgressDescriptor {

	/** The progress. */
	@JsonProperty("progress")
	private final RevisionAnalysisProgress progress;

	/** The log entry of the commit. */
	@JsonProperty("logEntry")
	private final RepositoryLogEntry logEntry;

	/** Constructor. */
	public AnalysisProgressDescriptor(RevisionAnalysisProgress progress, RepositoryLogEntry logEntry) {
		// Both references are kept as given, null included.
		this.progress = progress;
		this.logEntry = logEntry;
	}
}
