/*
 * Immutable description of what a snapshot covers, built by Jackson through the annotated
 * constructor. The snapshot trigger resolves each entry of projects, keeps those whose id passes
 * both patterns, and reads their results at the end time.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** What a snapshot of an instance holds: the projects the user sees that match the patterns, up to a time. */
public class InstanceComparisonSnapshotCreationOptions {

	/** The user who asked for the snapshot. */
	@JsonProperty("username")
	private final String username;

	/** The projects (ids or aliases) the user sees. */
	@JsonProperty("projects")
	private final List<String> projects;

	/** The regular expression that project ids must match, or null for all. */
	@JsonProperty("projectInclusionPattern")
	private final String projectInclusionPattern;

	/** The regular expression that project ids must not match, or null for none. */
	@JsonProperty("projectExclusionPattern")
	private final String projectExclusionPattern;

	/** The time (milliseconds since 1970) up to which data is taken. */
	@JsonProperty("endTimestamp")
	private final long endTimestamp;

	/** Constructor. */
	@JsonCreator
	public InstanceComparisonSnapshotCreationOptions(@JsonProperty("username") String username,
			@JsonProperty("projects") List<String> projects,
			@JsonProperty("projectInclusionPattern") String projectInclusionPattern,
			@JsonProperty("projectExclusionPattern") String projectExclusionPattern,
			@JsonProperty("endTimestamp") long endTimestamp) {
		this.username = username;
		// The list is stored by reference. Entries that do not resolve to a project are skipped by
		// the trigger, and two entries naming the same project produce one entry in the snapshot.
		this.projects = projects;
		// The patterns must match the whole project id, not just part of it, because the trigger
		// uses matches(). Null or empty means no filter, and a syntax error fails the snapshot.
		this.projectInclusionPattern = projectInclusionPattern;
		this.projectExclusionPattern = projectExclusionPattern;
		// Results are read at the newest state of the default branch that is not later than this
		// time.
		this.endTimestamp = endTimestamp;
	}

	/** Returns the user who asked for the snapshot. */
	public String getUsername() {
		return username;
	}

	/** Returns the projects (ids or aliases) the user sees. */
	public List<String> getProjects() {
		return projects;
	}

	/** Returns the regular expression that project ids must match, or null. */
	public String getProjectInclusionPattern() {
		return projectInclusionPattern;
	}

	/** Returns the regular expression that project ids must not match, or null. */
	public String getProjectExclusionPattern() {
		return projectExclusionPattern;
	}

	/** Returns the time up to which data is taken. */
	public long getEndTimestamp() {
		return endTimestamp;
	}
}
