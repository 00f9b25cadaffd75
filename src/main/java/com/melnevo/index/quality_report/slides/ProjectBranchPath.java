/*
 * Defines an immutable value that names a project, a branch and a path. It is serialized to JSON
 * and rebuilt from it through its JsonCreator constructor. Equality and the hash code cover all
 * three parts, so slides can compare the path they show with a report's default.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/** A project (id or alias), a branch in it (null for the default branch) and a path (empty for the project). */
public class ProjectBranchPath implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The project id or alias. */
	@JsonProperty("projectOrAlias")
	private final String projectOrAlias;

	/** The branch, or null for the default branch. */
	@JsonProperty("branch")
	private final String branch;

	/** The path, empty for the whole project. */
	@JsonProperty("path")
	private final String path;

	/** Constructor. */
	@JsonCreator
	public ProjectBranchPath(@JsonProperty("projectOrAlias") String projectOrAlias,
			@JsonProperty("branch") String branch, @JsonProperty("path") String path) {
		this.projectOrAlias = projectOrAlias;
		this.branch = branch;
		// A null path becomes "", so a value built with null and one built with "" are equal and
		// hash alike, and getPath never returns null.
		this.path = path == null ? "" : path;
	}

	/** @see #projectOrAlias */
	public String getProjectOrAlias() {
		return projectOrAlias;
	}

	/** @see #branch */
	public String getBranch() {
		return branch;
	}

	/** @see #path */
	public String getPath() {
		return path;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ProjectBranchPath)) {
			return false;
		}
		ProjectBranchPath that = (ProjectBranchPath) other;
		// All three parts must match; Objects.equals makes a null project or branch equal only to
		// null.
		return Objects.equals(projectOrAlias, that.projectOrAlias) && Objects.equals(branch, that.branch)
				&& Objects.equals(path, that.path);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(projectOrAlias, branch, path);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// For example, project "p" on the default branch for the whole project prints as
		// "p:null:".
		return projectOrAlias + ":" + branch + ":" + path;
	}
}
