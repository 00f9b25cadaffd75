/*
 * Describes one element that changed between two commits by its path and change type. Jackson
 * builds it through the @JsonCreator constructor, and it is comparable so that lists of changes
 * sort into a fixed order.
 */
package org.solmerio.engine.service.shared.data;

import org.solmerio.engine.index.shared.ERepositoryChangeType;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An element that changed between two commits, and how; ordered by path, then change type. */
public class TokenElementChurnInfo implements Comparable<TokenElementChurnInfo> {

	/** The uniform path. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** How the element changed. */
	@JsonProperty("changeType")
	private final ERepositoryChangeType changeType;

	/** Constructor. */
	@JsonCreator
	public TokenElementChurnInfo(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("changeType") ERepositoryChangeType changeType) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(TokenElementChurnInfo other) {
		// Paths are compared as strings first; only for the same path does the change type decide,
		// by the order in which the enum declares its constants. A null path or type throws
		// NullPointerException.
		int result = uniformPath.compareTo(other.uniformPath);
		if (result == 0) {
			result = changeType.compareTo(other.changeType);
		}
		return result;
	}
}
