/*
 * Holds the query parameters of a test impact request, filled either by JAX-RS through
 * `@QueryParam`, with `@DefaultValue` fallbacks, or all at once by the full constructor. The
 * getters return the stored values unchanged. The commits stay unresolved here;
 * `TiaDataRetrieverOptions.create` resolves them and fills in the partitions.
 */
package com.melnevo.service.testimpact;

import com.melnevo.service.testimpact.prioritization.strategies.ETestPrioritizationStrategy;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * POJO-Like class to encapsulate TIA request options. The main purpose of
 * this class is to provide REST bindings and defaults.
 */
public class TiaRequestOptions {

	/**
	 * When the parameter is absent, the default string "1" is converted to an
	 * `UnresolvedCommitDescriptor` just as a given value would be.
	 */
	@QueryParam("baseline")
	@DefaultValue("1")
	@Parameter(description = "The baseline timestamp (inclusive).")
	private UnresolvedCommitDescriptor baselineCommit;

	@QueryParam("end")
	@Parameter(description = "The end timestamp (inclusive).", required = true)
	private UnresolvedCommitDescriptor endCommit;

	/**
	 * Repeated parameters collect into the set and duplicates collapse. When none is given, JAX-RS
	 * supplies an empty set, which `TiaDataRetrieverOptions.getPartitions` expands to every
	 * coverage partition.
	 */
	@QueryParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private Set<String> partitions;

	/**
	 * The value must match the name of an `ETestPrioritizationStrategy` constant in order to
	 * convert.
	 */
	@QueryParam("prioritization-strategy")
	@Parameter(description = "The name of the test prioritization strategy")
	@DefaultValue("ADDITIONAL_COVERAGE_PER_TIME")
	private ETestPrioritizationStrategy prioritizationStrategy;

	@QueryParam("ensure-processed")
	@Parameter(description = "If set to true the request will fail with '412 PRECONDITION FAILED' if the exact given end commit has not been processed yet and therefore data may not be up-to-date.")
	@DefaultValue("true")
	private boolean ensureProcessed;

	@QueryParam("include-non-impacted")
	@Parameter(description = "Append and prioritize non-impacted tests after impacted tests")
	private boolean includeNonImpactedTests;

	/**
	 * When true, `TiaDataRetriever` adds tests whose impact reason is a failure or a skip, marked
	 * `PREVIOUSLY_FAILED` or `PREVIOUSLY_SKIPPED`.
	 */
	@QueryParam("include-failed-and-skipped")
	@Parameter(description = "Append and prioritize previously failed and skipped tests before impacted tests.")
	@DefaultValue("false")
	private boolean includeFailedAndSkippedTests;

	/** Empty constructor for JAX-RS */
	public TiaRequestOptions() {

	}

	/**
	 * All fields initialized constructor.
	 */
	public TiaRequestOptions(UnresolvedCommitDescriptor baselineCommit, UnresolvedCommitDescriptor endCommit, Set<String> partitions,
							 ETestPrioritizationStrategy prioritizationStrategy, boolean ensureProcessed,
							 boolean includeNonImpactedTests, boolean includeFailedAndSkippedTests) {
		this.baselineCommit = baselineCommit;
		this.endCommit = endCommit;
		// The set is stored as given, with no copy, and may be null here, unlike the JAX-RS path.
		this.partitions = partitions;
		this.prioritizationStrategy = prioritizationStrategy;
		this.ensureProcessed = ensureProcessed;
		this.includeNonImpactedTests = includeNonImpactedTests;
		this.includeFailedAndSkippedTests = includeFailedAndSkippedTests;
	}

	public UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	public Set<String> getPartitions() {
		return partitions;
	}

	public ETestPrioritizationStrategy getPrioritizationStrategy() {
		return prioritizationStrategy;
	}

	public boolean isEnsureProcessed() {
		return ensureProcessed;
	}

	public boolean isIncludeNonImpactedTests() {
		return includeNonImpactedTests;
	}

	public boolean isIncludeFailedAndSkippedTests() {
		return includeFailedAndSkippedTests;
	}
}
