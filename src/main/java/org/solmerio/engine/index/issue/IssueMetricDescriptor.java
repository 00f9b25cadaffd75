/*
 * An issue metric descriptor, pairing a name with the issue query whose issues it counts,
 * serialized by Jackson through its annotated fields and constructor.
 */
package org.solmerio.engine.index.issue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An issue metric: the number of issues that an issue query finds, under a name; a name with slashes places the
 * metric in folders below {@link IssueMetricIndex#ISSUES_ROOT}.
 */
public class IssueMetricDescriptor {

	/** The name (e.g. "bugs/open"). */
	@JsonProperty("name")
	private final String name;

	/** The issue query whose issues are counted. */
	@JsonProperty("query")
	private final String query;

	/** Constructor. */
	@JsonCreator
	public IssueMetricDescriptor(@JsonProperty("name") String name, @JsonProperty("query") String query) {
		this.name = name;
		// Neither value is checked; a null name or query is kept as given.
		this.query = query;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the issue query. */
	public String getQuery() {
		return query;
	}
}
