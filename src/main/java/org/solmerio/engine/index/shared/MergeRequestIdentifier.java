/*
 * Identifies a merge request by repository name and numeric id; both are public final fields, and
 * Jackson maps them through the constructor.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Identifies a merge request: the repository it belongs to and its number there. */
public class MergeRequestIdentifier {

	/** The name of the repository. */
	@JsonProperty("repositoryName")
	public final String repositoryName;

	/** The number of the merge request in the repository. */
	@JsonProperty("id")
	public final long id;

	/** Constructor. */
	@JsonCreator
	public MergeRequestIdentifier(@JsonProperty("repositoryName") String repositoryName, @JsonProperty("id") long id) {
		this.repositoryName = repositoryName;
		this.id = id;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Renders text such as "shop#42"; a null repository name prints as "null#42".
		return repositoryName + "#" + id;
	}
}
