/*
 * Response object of the test gap tree map, written by Jackson through its annotated fields: the
 * node tree, the method count per state, the ratio, the reference commit, the baseline timestamp,
 * the partitions and the cross-annotation projects. All fields are fixed by the constructor.
 */
package com.melnevo.service.metrics.treemap;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CounterSet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;

/** The test gap tree map with the number of methods per state, the test gap ratio and the request's interval. */
public class TestGapTreeMapWrapper {

	/** The tree map. */
	@JsonProperty("treemap")
	private final MethodBasedTreeMapNode treemap;

	/** The number of methods per state. */
	@JsonProperty("methodCountByState")
	private final Map<ETestGapState, Integer> methodCountByState;

	/** The test gap (or execution) ratio. */
	@JsonProperty("testGapRatio")
	private final double testGapRatio;

	/** The commit at which the data was read. */
	@JsonProperty("referenceCommit")
	private final CommitDescriptor referenceCommit;

	/** The start of the interval. */
	@JsonProperty("baselineTimestamp")
	private final long baselineTimestamp;

	/** The coverage partitions considered. */
	@JsonProperty("partitions")
	private final List<String> partitions;

	/** The projects whose coverage was also considered. */
	@JsonProperty("crossAnnotationProjects")
	private final List<String> crossAnnotationProjects;

	/** Constructor. */
	public TestGapTreeMapWrapper(MethodBasedTreeMapNode treemap, CounterSet<ETestGapState> stateCounter,
			double testGapRatio, CommitDescriptor referenceCommit, long baselineTimestamp, List<String> partitions,
			List<String> crossAnnotationProjects) {
		this.treemap = treemap;
		// The counter set becomes a plain map here, so the JSON holds pairs of state and count.
		this.methodCountByState = stateCounter.toMap();
		this.testGapRatio = testGapRatio;
		this.referenceCommit = referenceCommit;
		this.baselineTimestamp = baselineTimestamp;
		this.partitions = partitions;
		this.crossAnnotationProjects = crossAnnotationProjects;
	}
}
