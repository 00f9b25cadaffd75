/*
 * Holds a project's identity: a fixed id and name and a changeable alias. It also carries status
 * flags and a creation time, which are set after construction through setters or by Jackson
 * directly on the annotated fields. The derived getters combine these values and are excluded from
 * JSON, so they are not written as extra properties.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The identity of a project: its id, its alias and its name. */
public class ProjectInfo {

	/** The id. */
	private final String id;

	/** The alias, or null. */
	private String alias;

	/** The name. */
	private final String name;

	/** Whether the project is being deleted. */
	@JsonProperty("deleting")
	private boolean deleting;

	/** Whether the project is being reanalyzed. */
	@JsonProperty("reanalyzing")
	private boolean reanalyzing;

	/** The time the project was created, in milliseconds since 1970. */
	@JsonProperty("creationTimestamp")
	private long creationTimestamp;

	/** Constructor. */
	@JsonCreator
	public ProjectInfo(@JsonProperty("id") String id, @JsonProperty("alias") String alias,
			@JsonProperty("name") String name) {
		// Only id, alias and name come through the creator. The deleting and reanalyzing flags
		// start as false and creationTimestamp starts as 0 until they are filled from their
		// annotated fields or setters.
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

	/** Returns the alias of the project, or its id if it has none. */
	@JsonIgnore
	public String getProjectAliasOrId() {
		// An empty alias counts as none: alias "" with id "p1" gives "p1", while alias "web" gives
		// "web".
		if (alias == null || alias.isEmpty()) {
			return id;
		}
		return alias;
	}

	/** Sets the alias, or null. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Returns whether the project is being deleted. */
	public boolean isDeleting() {
		return deleting;
	}

	/** Sets whether the project is being deleted. */
	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	/** Returns whether the project is being reanalyzed. */
	public boolean isReanalyzing() {
		return reanalyzing;
	}

	/** Sets whether the project is being reanalyzed. */
	public void setReanalyzing(boolean reanalyzing) {
		this.reanalyzing = reanalyzing;
	}

	/** Returns whether the project is being deleted or reanalyzed. */
	@JsonIgnore
	public boolean isDeletingOrReanalyzing() {
		// True while either flag is set; for example, deleting false and reanalyzing true gives
		// true.
		return deleting || reanalyzing;
	}

	/** Returns the time the project was created, in milliseconds since 1970. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Sets the time the project was created. */
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}
}
