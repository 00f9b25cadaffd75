/*
 * Carries a whole analysis profile together with the projects using it, for JSON responses; the
 * project list and the permission flag come from the base class. Jackson writes the profile from
 * the annotated field, which has no getter.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.ProjectInfo;

/** A whole analysis profile with the projects that use it. */
public class AnalysisProfileWithProjects extends AnalysisProfileWithProjectsBase {

	/** The profile. */
	@JsonProperty("profile")
	private final AnalysisProfile profile;

	/** Constructor. */
	public AnalysisProfileWithProjects(AnalysisProfile profile, List<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		super(referencedProjects, projectsMissingBecauseOfPermissions);
		this.profile = profile;
	}
}
