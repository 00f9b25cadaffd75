package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The active status of a map of projects, distinguishing between projects that are fully analyzed and active (
 * {@link #getProjects()}) and projects we are currently waiting on for the first analysis (
 * {@link #getInitialProjects()}).
 */
@ExportToTypeScript
public class ProjectsState {

	/**
	 * JSON names are fixed here and must match the exported TypeScript type.
	 */
	@JsonProperty("projects")
	private final List<String> projects;
	@JsonProperty("initialProjects")
	private final List<String> initialProjects;
	@JsonProperty("projectStates")
	private final UnmodifiableMap<String, EAnalysisState> projectStates;

	/**
	 * Every state other than INITIAL_ANALYSIS, including a null value, puts the project into
	 * projects; list order follows the map's key iteration order.
	 */
	public ProjectsState(Map<String, EAnalysisState> projectStates) {
		// The map is exposed as given, while the two lists are computed once in the constructor.
		this.projectStates = CollectionUtils.asUnmodifiable(projectStates);
		this.projects = new ArrayList<>();
		this.initialProjects = new ArrayList<>();

		for (String project : projectStates.keySet()) {
			if (projectStates.get(project) == EAnalysisState.INITIAL_ANALYSIS) {
				this.initialProjects.add(project);
			} else {
				this.projects.add(project);
			}
		}
	}

	/** The projects that are fully analyzed and active. */
	public UnmodifiableList<String> getProjects() {
		// Each call wraps the same list in a new unmodifiable view.
		return CollectionUtils.asUnmodifiable(this.projects);
	}

	/** The projects we are currently waiting on for the first analysis. */
	public UnmodifiableList<String> getInitialProjects() {
		return CollectionUtils.asUnmodifiable(this.initialProjects);
	}

	/** The map of projects and their current state. Contains both initial and active projects. */
	public UnmodifiableMap<String, EAnalysisState> getProjectStates() {
		return this.projectStates;
	}
}
