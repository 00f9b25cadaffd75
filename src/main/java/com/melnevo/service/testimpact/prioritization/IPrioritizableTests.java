package com.melnevo.service.testimpact.prioritization;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Comparator;
import java.util.Set;

/** One test or a cluster of tests that a prioritization strategy orders by score. */
public interface IPrioritizableTests {

	/** Orders by the current score. */
	Comparator<IPrioritizableTests> COMPARATOR_BY_SCORE = Comparator.comparingDouble(IPrioritizableTests::getCurrentScore);

	/** Returns the reasons of the selection. */
	Set<ETestSelectionReason> getSelectionReasons();

	/** Sets the current score. */
	void setCurrentScore(double currentScore);

	/** Returns the current score. */
	double getCurrentScore();

	/** Returns the duration in milliseconds, or the given value where it is unknown. */
	long getDurationInMs(long durationValueIfNotSet);

	/** Returns the covered methods. */
	Set<MethodLocation> getCoveredMethods();

	/** Returns the number of covered methods. */
	long getNumberOfCoveredMethods();

	/** Narrows the methods that the tests additionally cover to those given. */
	void retainAdditionallyCoveredMethods(Set<MethodLocation> methodsToKeep);

	/** Returns the number of methods that the tests additionally cover. */
	long getNumberOfCurrentAdditionallyCoveredMethods();
}
