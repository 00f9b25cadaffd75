/*
 * Holds an unchanging pair of a commit timestamp and an EAnalysisState. Jackson writes it through
 * the annotated fields and rebuilds it through the annotated constructor, because final fields
 * cannot be set after construction.
 */
package org.solmerio.engine.index.run.progress;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** How far the analysis of a branch has come: the timestamp of its last analyzed commit and the state. */
public class AnalysisState {

	/** The timestamp of the last analyzed commit. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** The state. */
	@JsonProperty("state")
	private final EAnalysisState state;

	/** Constructor. */
	@JsonCreator
	public AnalysisState(@JsonProperty("timestamp") long timestamp, @JsonProperty("state") EAnalysisState state) {
		// Both values are stored as given; a null state is not rejected.
		this.timestamp = timestamp;
		this.state = state;
	}

	/** Returns the timestamp of the last analyzed commit. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the state. */
	public EAnalysisState getState() {
		return state;
	}
}
