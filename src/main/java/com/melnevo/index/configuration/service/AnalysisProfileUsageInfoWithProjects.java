/*
 * Carries a profile's name together with the projects using it, for JSON responses that do not
 * need the whole profile. AnalysisProfileWithProjects carries the profile itself instead. Jackson
 * writes the name from the annotated field, which has no getter.
 */
package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;

/** The name of an analysis profile with the projects that use it. */
public class AnalysisProfileUsageInfoWithProjects extends AnalysisProfileWithProjectsBase {

	/** The name of the profile. */
	@JsonProperty("analysisProfileName")
	private final String analysisProfileName;

	/** Constructor. */
	public AnalysisProfileUsageInfoWithProjects(String analysisProfileName, List<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		super(referencedProjects, projectsMissingBecauseOfPermissions);
		this.analysisProfileName = analysisProfileName;
	}
}
