/*
 * Groups several PrioritizableTest instances under an ID and answers the same interface as one
 * test by aggregating its members. Duration is the sum of member durations, with the fallback
 * applied per member. Selection reasons and covered methods are unions over members.
 * retainAdditionallyCoveredMethods is forwarded to every member, and the additional-coverage count
 * merges their working sets. Only the score is the cluster's own.
 */
package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Cluster that combines multiple {@link PrioritizableTest prioritizable tests}.
 */
public class PrioritizableTestCluster implements IPrioritizableTests {

	private static final String CLUSTER_ID_PROPERTY = "clusterId";
	private static final String TESTS_PROPERTY = "tests";

	/** The ID of the cluster. */
	@JsonProperty(CLUSTER_ID_PROPERTY)
	private final String clusterId;

	/** The {@link PrioritizableTest prioritizable tests} of the cluster. */
	@JsonProperty(TESTS_PROPERTY)
	private final List<PrioritizableTest> tests;

	@JsonProperty("currentScore")
	private double currentScore;

	/**
	 * Complete list of the methods that are covered by all tests that are part of
	 * this cluster.
	 */
	@JsonIgnore
	private Set<MethodLocation> coveredMethods = null;

	@JsonCreator
	public PrioritizableTestCluster(@JsonProperty(CLUSTER_ID_PROPERTY) String clusterId,
									@JsonProperty(TESTS_PROPERTY) List<PrioritizableTest> tests) {
		this.clusterId = clusterId;
		this.tests = tests;
	}

	public String getClusterId() {
		return clusterId;
	}

	public List<PrioritizableTest> getTests() {
		return CollectionUtils.asUnmodifiable(tests);
	}

	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		return tests.stream().flatMap(test -> test.getSelectionReasons().stream()).collect(Collectors.toSet());
	}

	@Override
	public long getDurationInMs(long durationValueIfNotSet) {
		// Sums per-member values; for example, 100, unset and 300 with fallback 50 give 450, and
		// an empty cluster gives 0.
		return tests.stream()
				.map(test -> test.getDurationInMs(durationValueIfNotSet))
				.reduce(0L, Long::sum);
	}

	@Override
	public void setCurrentScore(double currentScore) {
		this.currentScore = currentScore;
	}

	@Override
	public double getCurrentScore() {
		return currentScore;
	}

	@Override
	public Set<MethodLocation> getCoveredMethods() {
		// The union is built once and cached, so coverage set on members afterwards is not
		// reflected here.
		if (this.coveredMethods == null) {
			this.coveredMethods =
					this.tests.stream().flatMap(test -> test.getCoveredMethods().stream()).collect(Collectors.toSet());
		}
		return this.coveredMethods;
	}

	@Override
	public long getNumberOfCoveredMethods() {
		return getCoveredMethods().size();
	}

	@Override
	public void retainAdditionallyCoveredMethods(Set<MethodLocation> methodsToKeep) {
		// Each member shrinks its own working set; the cached union of full coverage is unchanged.
		this.tests.forEach(test -> test.retainAdditionallyCoveredMethods(methodsToKeep));
	}

	@Override
	public long getNumberOfCurrentAdditionallyCoveredMethods() {
		// Distinct makes a method covered by several members count once; for example, members
		// {a,b} and {b,c} give 3.
		return this.tests.stream()
				.flatMap(test -> test.getCurrentAdditionallyCoveredMethods().stream())
				.distinct()
				.count();
	}
}
