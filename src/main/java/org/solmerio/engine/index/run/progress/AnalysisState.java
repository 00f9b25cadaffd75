package org.solmerio.engine.index.run.progress;

/** The state of the analysis of a branch and the time up to which it is analysed. */
public class AnalysisState {

	/** The state. */
	private EAnalysisState state;

	/** The timestamp of the latest analysed commit. */
	private long timestamp;

	/** Constructor for JSON. */
	protected AnalysisState() {
		// set through fields
	}

	/** Constructor. */
	public AnalysisState(EAnalysisState state, long timestamp) {
		this.state = state;
		this.timestamp = timestamp;
	}

	/** Returns the state. */
	public EAnalysisState getState() {
		return state;
	}

	/** Returns the timestamp of the latest analysed commit. */
	public long getTimestamp() {
		return timestamp;
	}
}
