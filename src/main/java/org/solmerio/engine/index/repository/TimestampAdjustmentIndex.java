/*
 * Answers, for a branch and an analysis timestamp, which original commit timestamp it stands for;
 * the lookup uses neither the branch nor any stored data.
 */
package org.solmerio.engine.index.repository;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;

/**
 * Maps the timestamps the analysis uses for a branch's commits back to the commits' original timestamps. The analysis
 * stand-in analyzes each commit at its own timestamp and adjusts none, so the original is the timestamp itself.
 */
public class TimestampAdjustmentIndex extends IndexBase implements IProjectIndex {

	/** Returns the original timestamp of the commit analyzed at the given timestamp on the branch. */
	public OptionalLong getOriginalTimestamp(String branchName, long timestamp) {
		// The result is never empty: any timestamp, including 0 or a negative one, comes back
		// unchanged, so 1700 gives OptionalLong 1700.
		return OptionalLong.of(timestamp);
	}
}
