/*
 * Orders tests greedily round by round, keeping each test's coverage in step with the shared set
 * of changed methods still to test in the RoundContext. Before a round and after every selection,
 * each available test's additional coverage is cut down to that set. A selected test's covered
 * methods also leave the set, so coverage-round scores fall as tests are picked. The first
 * coverage round stops once no remaining test adds coverage.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Runs the rounds of {@link ERoundState}: each round takes the tests selected for its reason (the last one all
 * remaining tests). In the coverage rounds, the test that covers most changed methods not covered by the tests before
 * it in the round comes next; the first coverage round ends once every changed method is covered. Other rounds order
 * by the number of covered methods.
 */
public class AdditionalCoverageStrategy extends RoundBasedTestPrioritizationStrategyBase {

	/** {@inheritDoc} */
	@Override
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(Set<T> availableTests, RoundContext context) {
		// The end-state round ignores selection reasons and takes every remaining test.
		if (context.roundState.isEndState()) {
			return availableTests;
		}
		// Builds a new set, so the given set is not changed.
		return availableTests.stream()
				.filter(test -> test.getSelectionReasons().contains(context.roundState.getRelevantTestSelectionReason()))
				.collect(Collectors.toSet());
	}

	/** {@inheritDoc} */
	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(Set<T> availableTests,
			RoundContext context) {
		// Trims before scoring, so the round's first scores count only methods still to test.
		availableTests.forEach(test -> test.retainAdditionallyCoveredMethods(context.methodsToTest));
		super.updateTestInfosBeforePrioritizationRound(availableTests, context);
	}

	/** {@inheritDoc} */
	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(Set<T> availableTests,
			T selectedTest, RoundContext context) {
		// For example, with {a, b, c} left to test and a selected test covering {a, b}, only {c}
		// remains. The next line then cuts a test that additionally covered {b, c} down to {c},
		// for a score of 1.
		context.methodsToTest.removeAll(selectedTest.getCoveredMethods());
		availableTests.forEach(test -> test.retainAdditionallyCoveredMethods(context.methodsToTest));
		super.updateTestInfosAfterTestSelection(availableTests, selectedTest, context);
	}

	/** {@inheritDoc} */
	@Override
	protected <T extends IPrioritizableTests> double computeCurrentTestScore(T test, RoundContext context) {
		if (context.roundState.isCoverageBasedPrioritizationRound()) {
			// Changes after every selection, since it reads the trimmed coverage.
			return test.getNumberOfCurrentAdditionallyCoveredMethods();
		}
		// Fixed for the whole round, whatever was selected before.
		return test.getNumberOfCoveredMethods();
	}

	/** {@inheritDoc} */
	@Override
	protected <T extends IPrioritizableTests> boolean shouldAbortPrioritizationRound(Set<T> availableTests,
			RoundContext context) {
		// allMatch is true on an empty set, so a round with no available tests also ends here.
		return context.roundState == ERoundState.ROUND_COVER_CHANGES_ONCE
				&& availableTests.stream().allMatch(test -> test.getNumberOfCurrentAdditionallyCoveredMethods() == 0);
	}
}
