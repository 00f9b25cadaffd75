/*
 * Holds the project list and the permission flag shared by the two profile responses; Jackson
 * serializes both from the annotated fields. The list is fixed at construction. The flag is the
 * only state that can change afterwards, through its setter.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;

/** An analysis profile with the projects that use it and that the user may view. */
public abstract class AnalysisProfileWithProjectsBase {

	/** The projects that use the profile and that the user may view. */
	@JsonProperty("referencedProjects")
	private final List<ProjectInfo> referencedProjects;

	/** Whether further projects use the profile that the user may not view. */
	@JsonProperty("projectsMissingBecauseOfPermissions")
	private boolean projectsMissingBecauseOfPermissions;

	/** Constructor. */
	protected AnalysisProfileWithProjectsBase(List<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		// The list is stored as the same object, without copying, so the caller's later changes to
		// it show in the JSON.
		this.referencedProjects = referencedProjects;
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}

	/** Returns the projects that use the profile and that the user may view. */
	public List<ProjectInfo> getReferencedProjects() {
		return referencedProjects;
	}

	/** Returns whether further projects use the profile that the user may not view. */
	public boolean areProjectsMissingBecauseOfPermissions() {
		return projectsMissingBecauseOfPermissions;
	}

	/** Sets whether further projects use the profile that the user may not view. */
	public void setProjectsMissingBecauseOfPermissions(boolean projectsMissingBecauseOfPermissions) {
		// Changing the flag does not touch the project list; keeping the two consistent is up to
		// the caller.
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}
}
