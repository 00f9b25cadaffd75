package com.melnevo.service.github;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A DTO object containing the GitHub repository settings (comments, voting) that are applied to the GitHub connector
 * of a project.
 *
 */
@ExportToTypeScript
public class GitHubRepositorySettingsDescription {

	/**
	 * No-argument constructor for Jackson. Flags absent from the JSON stay false.
	 */
	@JsonCreator
	public GitHubRepositorySettingsDescription() {
	}

	/** True if voting is enabled, false otherwise. */
	@JsonProperty("votingEnabled")
	private boolean votingEnabled;

	/** True if detailed line comments are enabled, false otherwise. */
	@JsonProperty("commentsEnabled")
	private boolean commentsEnabled;

	/** Constructor for testing. */
	@VisibleForTesting
	GitHubRepositorySettingsDescription(boolean votingEnabled, boolean commentsEnabled) {
		// Besides tests, GitHubRepositoriesService uses this constructor to build the settings
		// read from a connector.
		this.votingEnabled = votingEnabled;
		this.commentsEnabled = commentsEnabled;
	}

	/** Returns whether voting is enabled */
	public boolean isVotingEnabled() {
		return votingEnabled;
	}

	/** Returns whether comments are enabled */
	public boolean isCommentsEnabled() {
		return commentsEnabled;
	}
}
