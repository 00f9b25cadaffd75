/*
 * Maps a local file to a project for JSON exchange. All fields are final and are set only through
 * the @JsonCreator constructor, whose parameter names match the JSON properties, so Jackson builds
 * the object without setters. There are no getters, so the values are read back only when the
 * object is serialized.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A mapping of a local file (e.g. in an IDE) to a project: the path in the project that the file corresponds to, and
 * the prefix of the local path ("from") that is replaced by the prefix in the project ("to").
 */
public class ProjectMapping {

	/** The path of the file in the project. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The id of the project. */
	@JsonProperty("project")
	private final String project;

	/** The prefix of the local path. */
	@JsonProperty("from")
	private final String from;

	/** The prefix of the path in the project. */
	@JsonProperty("to")
	private final String to;

	/** Constructor. */
	@JsonCreator
	public ProjectMapping(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("project") String project,
			@JsonProperty("from") String from, @JsonProperty("to") String to) {
		this.uniformPath = uniformPath;
		this.project = project;
		this.from = from;
		this.to = to;
	}
}
