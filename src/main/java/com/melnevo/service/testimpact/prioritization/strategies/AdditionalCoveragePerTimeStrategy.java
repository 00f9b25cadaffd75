/*
 * Ranks tests by coverage gained per millisecond, reusing every round hook of the additional
 * coverage strategy and changing only the score.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

/**
 * Like {@link AdditionalCoverageStrategy}, but divides the score by the test's duration (tests of unknown duration
 * count one second), so quick tests come first where they cover as much.
 */
public class AdditionalCoveragePerTimeStrategy extends AdditionalCoverageStrategy {

	/** The duration of tests whose duration is unknown. */
	private static final long UNKNOWN_DURATION_MS = 1000;

	/** {@inheritDoc} */
	@Override
	protected <T extends IPrioritizableTests> double computeCurrentTestScore(T test, RoundContext context) {
		// Adding 1 keeps tests that add no coverage apart by duration instead of all tying at 0,
		// and durations below 1 ms count as 1 ms. For example, 4 methods in 500 ms score 5/500 =
		// 0.01, which beats 9 methods in 2000 ms at 10/2000 = 0.005.
		return (super.computeCurrentTestScore(test, context) + 1) / Math.max(1, test.getDurationInMs(UNKNOWN_DURATION_MS));
	}
}
