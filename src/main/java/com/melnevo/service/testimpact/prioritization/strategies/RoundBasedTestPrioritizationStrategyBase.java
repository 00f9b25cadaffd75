package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Prioritization strategy that specifies a number of prioritization rounds that will be performed one after the other.
 */
public abstract class RoundBasedTestPrioritizationStrategyBase extends TestPrioritizationStrategyBase {

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
			List<MethodLocation> methodsToTest) {
		List<T> result = new ArrayList<>();
		Set<T> remainingTests = new HashSet<>(relevantTests);
		ERoundState roundState = ERoundState.startState();
		// Rounds run in order until the end state is reached. ROUND_APPEND_REST then repeats as
		// long as tests remain and it keeps selecting some.
		while (!roundState.isEndState() || !remainingTests.isEmpty()) {
			// A fresh context is built for each round, always from the same methodsToTest.
			RoundContext context = new RoundContext(roundState, methodsToTest);
			List<T> prioritizedTestsOfThisRound = performPrioritizationRound(remainingTests, context);
			result.addAll(prioritizedTestsOfThisRound);
			// Removal relies on the tests' equals/hashCode.
			remainingTests.removeAll(prioritizedTestsOfThisRound);

			// Stops a repeated final round that selects nothing. Without this check, tests that no
			// round accepts would loop forever.
			if (shouldAbortTestPrioritization(roundState, prioritizedTestsOfThisRound)) {
				break;
			}
			roundState = roundState.nextState();
		}
		return result;
	}

	private static <T extends IPrioritizableTests> boolean shouldAbortTestPrioritization(ERoundState roundState,
			List<T> prioritizedTestsOfThisRound) {
		return prioritizedTestsOfThisRound.isEmpty() && roundState.isEndState();
	}

	/** Prioritize tests of one round. */
	private <T extends IPrioritizableTests> List<T> performPrioritizationRound(Set<T> availableTests,
			RoundContext context) {
		List<T> result = new ArrayList<>();
		// The default returns the same set instance, so the removals below also shrink the
		// caller's remainingTests.
		availableTests = filterAvailableTests(availableTests, context);
		updateTestInfosBeforePrioritizationRound(availableTests, context);

		// The emptiness check comes first, so the abort hook only sees non-empty sets and the
		// highest-score lookup never throws.
		while (!availableTests.isEmpty() && !shouldAbortPrioritizationRound(availableTests, context)) {
			T selectedTest = selectNextTestInPrioritizationRound(availableTests);
			result.add(selectedTest);
			availableTests.remove(selectedTest);

			// All remaining scores are recomputed after every pick, so each choice sees the effect
			// of the previous one.
			updateTestInfosAfterTestSelection(availableTests, selectedTest, context);
		}
		return result;
	}

	/**
	 * Returns the set of available tests that are considered in this round of test prioritization. Override this
	 * method to filter out some tests, e.g. if they shouldn't be selected in this round.
	 */
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(Set<T> availableTests, RoundContext context) {
		return availableTests;
	}

	/** Returns the next test to be added within the current prioritization round. */
	private static <T extends IPrioritizableTests> T selectNextTestInPrioritizationRound(Set<T> availableTests) {
		return getTestWithHighestScore(availableTests);
	}

	/**
	 * Collect/ update information about the availableTests that is required for the next call of
	 * selectNextTestInPrioritizationRound. Override this method to add further details.
	 */
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(Set<T> availableTests,
			T selectedTest, RoundContext context) {
		updateTestScores(availableTests, context);
	}

	private <T extends IPrioritizableTests> void updateTestScores(Set<T> availableTests, RoundContext context) {
		availableTests.forEach(test -> test.setCurrentScore(computeCurrentTestScore(test, context)));
	}

	/** @return the test with the highest {@link IPrioritizableTests#getCurrentScore current score}. */
	private static <T extends IPrioritizableTests> T getTestWithHighestScore(Set<T> availableTests) {
		// With equal scores, the HashSet iteration order decides which test wins.
		return availableTests.stream().max(IPrioritizableTests.COMPARATOR_BY_SCORE)
				.orElseThrow(NoSuchElementException::new);
	}

	/**
	 * Collect/ update information about the availableTests that is required for the next call of
	 * {@link #selectNextTestInPrioritizationRound}. Override this method to add further details.
	 */
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(Set<T> availableTests,
			RoundContext context) {
		updateTestScores(availableTests, context);
	}

	protected abstract <T extends IPrioritizableTests> double computeCurrentTestScore(T test, RoundContext context);

	/**
	 * Returns whether the current prioritization round should be aborted, even though available tests remain.
	 */
	protected abstract <T extends IPrioritizableTests> boolean shouldAbortPrioritizationRound(Set<T> availableTests,
			RoundContext context);

	/** Additional information about the round to prioritize */
	public static class RoundContext {

		/** see {@link ERoundState} */
		public final ERoundState roundState;

		/** methods to test */
		public final Set<MethodLocation> methodsToTest;

		private RoundContext(ERoundState roundState, List<MethodLocation> methodsToTest) {
			this.roundState = roundState;
			// Copied into a set, so duplicate methods collapse and the caller's list is not
			// shared.
			this.methodsToTest = new HashSet<>(methodsToTest);
		}
	}

}
