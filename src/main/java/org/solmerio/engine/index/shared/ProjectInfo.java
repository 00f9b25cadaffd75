package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The identity of a project: its id, its alias and its name. */
public class ProjectInfo {

	/** The id. */
	private final String id;

	/** The alias, or null. */
	private final String alias;

	/** The name. */
	private final String name;

	/** Constructor. */
	@JsonCreator
	public ProjectInfo(@JsonProperty("id") String id, @JsonProperty("alias") String alias,
			@JsonProperty("name") String name) {
		this.id = id;
		this.alias = alias;
		this.name = name;
	}

	/** Returns the id. */
	public String getId() {
		return id;
	}

	/** Returns the alias, or null. */
	public String getAlias() {
		return alias;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
