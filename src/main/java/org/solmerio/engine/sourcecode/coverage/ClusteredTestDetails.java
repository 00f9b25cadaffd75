/*
 * Adds a cluster id to test details for JSON exchange.
 */
package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A test that a client can execute, with the id of the cluster (e.g. the test run) it belongs to. */
public class ClusteredTestDetails extends TestDetails {

	/** The id of the cluster. */
	@JsonProperty("clusterId")
	public final String clusterId;

	/** Constructor. */
	@JsonCreator
	public ClusteredTestDetails(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("sourcePath") String sourcePath, @JsonProperty("content") String content,
			@JsonProperty("clusterId") String clusterId) {
		// The last-changed time is always 0, since the JSON for this type carries none.
		super(uniformPath, sourcePath, content, 0);
		this.clusterId = clusterId;
	}
}
