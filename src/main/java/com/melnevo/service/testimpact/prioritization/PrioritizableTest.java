/*
 * Holds one test's identity (uniform path and partition), the single reason it was selected, an
 * optional duration and the methods it covers, so a score-driven ordering can compare it through
 * IPrioritizableTests. Coverage lives in two sets: a fixed full set and a working set that
 * retainAdditionallyCoveredMethods shrinks and resetCurrentAdditionallyCoveredMethods restores.
 * The score is written by a caller and read back unchanged. Equality and hashing use only the
 * stored path and partition, so score, duration, reason and coverage never affect set or map
 * membership.
 */
package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Contains all information of a test for prioritization purposes.
 */
@ExportToTypeScript()
public class PrioritizableTest implements IPrioritizableTests {
	@JsonProperty("uniformPath")
	private String uniformPath;

	@JsonProperty("selectionReason")
	private ETestSelectionReason selectionReason;

	@JsonProperty("partition")
	private String partition;

	/**
	 * Duration of the test in milliseconds. If it is not set, the caller-provided
	 * fallback value is used instead.
	 */
	@JsonProperty("durationInMs")
	@Nullable
	private Long durationInMs = null;

	/**
	 * List of methods that are covered by this test.
	 */
	@JsonIgnore
	private Set<MethodLocation> coveredMethods = null;

	/**
	 * List of methods that are covered by this test and not by any other test that
	 * is already processed in the prioritized test sequence.
	 */
	@JsonIgnore
	private Set<MethodLocation> currentAdditionallyCoveredMethods = null;

	@JsonProperty("currentScore")
	private double currentScore;

	/**
	 * Jackson builds instances through this constructor and fills the annotated fields; both
	 * coverage sets are JsonIgnore, so they stay null until setCoveredMethods runs.
	 */
	@JsonCreator
	public PrioritizableTest() {
	}

	/**
	 * Leaves duration unset and both coverage sets null; setCoveredMethods must be called before
	 * any coverage count, retain or reset, which would otherwise dereference null.
	 */
	public PrioritizableTest(String uniformPath, ETestSelectionReason selectionReason, String partition) {
		super();
		this.uniformPath = uniformPath;
		this.selectionReason = selectionReason;
		this.partition = partition;
	}

	/**
	 * Creates a new {@link PrioritizableTest}. The {@link #selectionReason} is set
	 * to {@link ETestSelectionReason#ADDED_OR_MODIFIED_TEST}.
	 */
	public static PrioritizableTest createForAddedOrModifiedTest(TestDetails testDetails, String partition) {
		return new PrioritizableTest(testDetails.uniformPath, ETestSelectionReason.ADDED_OR_MODIFIED_TEST, partition);
	}

	/** See {@link #durationInMs}. */
	public void setDurationInMs(Long durationInMs) {
		this.durationInMs = durationInMs;
	}

	boolean isDurationSet() {
		// Duration value can be zero.
		return durationInMs != null;
	}

	/** See {@link #coveredMethods}. */
	public void setCoveredMethods(Set<MethodLocation> coveredMethods) {
		// Two separate copies: retaining on the working set never shrinks the full set, and the
		// caller's set is left untouched.
		this.coveredMethods = new HashSet<>(coveredMethods);
		this.currentAdditionallyCoveredMethods = new HashSet<>(coveredMethods);
	}

	public String getPartition() {
		return partition;
	}

	@Override
	public Set<ETestSelectionReason> getSelectionReasons() {
		return Collections.singleton(selectionReason);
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
	public long getDurationInMs(long durationValueIfNotSet) {
		// A zero duration counts as set, so only null falls back; for example, with fallback 5000
		// an unset test yields 5000 while a test set to 0 yields 0.
		if (!isDurationSet()) {
			return durationValueIfNotSet;
		}
		return durationInMs;
	}

	@Override
	public Set<MethodLocation> getCoveredMethods() {
		return CollectionUtils.asUnmodifiable(coveredMethods);
	}

	Set<MethodLocation> getCurrentAdditionallyCoveredMethods() {
		return CollectionUtils.asUnmodifiable(currentAdditionallyCoveredMethods);
	}

	@Override
	public void retainAdditionallyCoveredMethods(Set<MethodLocation> methodsToKeep) {
		// Keeps only the intersection with methodsToKeep; for example, working set {a,b,c} and
		// keep {b,d} leave {b}, while the full set stays {a,b,c}.
		currentAdditionallyCoveredMethods.retainAll(methodsToKeep);
	}

	/** Reverts all calls of {@link #retainAdditionallyCoveredMethods}. */
	public void resetCurrentAdditionallyCoveredMethods() {
		// A fresh copy, so later retains again leave coveredMethods intact.
		currentAdditionallyCoveredMethods = new HashSet<>(coveredMethods);
	}

	@Override
	public long getNumberOfCoveredMethods() {
		return coveredMethods.size();
	}

	@Override
	public long getNumberOfCurrentAdditionallyCoveredMethods() {
		return currentAdditionallyCoveredMethods.size();
	}

	public PartitionAndTest createPartitionAndTest() {
		// Uses the converted path from getUniformPath, not the raw stored string.
		return new PartitionAndTest(getPartition(), getUniformPath());
	}

	public String getUniformPath() {
		// Converts the stored string on every call.
		return TestUniformPathUtils.convertToTestUniformPathString(uniformPath);
	}

	public UniformPath toUniformPath() {
		return TestUniformPathUtils.convertToUniformPath(uniformPath);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PrioritizableTest that = (PrioritizableTest) o;
		// Compares the raw stored path and the partition; the same test in two partitions counts
		// as two distinct tests.
		return Objects.equals(uniformPath, that.uniformPath) && Objects.equals(partition, that.partition);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, partition);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
