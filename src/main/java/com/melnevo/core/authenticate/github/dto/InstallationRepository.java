/*
 * Jackson maps one repository object of a GitHub response onto these fields by their JSON keys and
 * ignores unknown properties. The getters return the values unchanged, except getOwner, which
 * reads the login out of the nested private Owner object.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A repository that an installation of the GitHub app may access, as GitHub's REST API describes it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallationRepository {

	/** The name, without the owner. */
	@JsonProperty("name")
	private String name;

	/** The owner. */
	@JsonProperty("owner")
	private Owner owner;

	/** Whether the repository is private. */
	@JsonProperty("private")
	private boolean isPrivate;

	/** The description, or null. */
	@JsonProperty("description")
	private String description;

	/** The default branch. */
	@JsonProperty("default_branch")
	private String defaultBranch;

	/** Whether the repository's issues are enabled. */
	@JsonProperty("has_issues")
	private boolean hasIssues;

	/** The address of the repository's web page. */
	@JsonProperty("html_url")
	private String htmlUrl;

	/** The location the repository is cloned from. */
	@JsonProperty("clone_url")
	private String cloneUrl;

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the login of the owner. */
	public String getOwner() {
		// Throws a NullPointerException if the JSON had no owner object, because the field then
		// stays null.
		return owner.login;
	}

	/** Returns whether the repository is private. */
	public boolean isPrivateRepository() {
		// Read from the JSON key private, which is a Java keyword and so cannot be the field name;
		// a missing key leaves it false.
		return isPrivate;
	}

	/** Returns the description, or null. */
	public String getDescription() {
		return description;
	}

	/** Returns the default branch. */
	public String getDefaultBranch() {
		return defaultBranch;
	}

	/** Returns whether the repository's issues are enabled. */
	public boolean hasIssueTrackerEnabled() {
		// A missing has_issues key leaves this false, the primitive default.
		return hasIssues;
	}

	/** Returns the address of the repository's web page. */
	public String getHtmlUrl() {
		return htmlUrl;
	}

	/** Returns the location the repository is cloned from. */
	public String getCloneUrl() {
		return cloneUrl;
	}

	/** The owner of a repository. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Owner {

		/** The login. */
		@JsonProperty("login")
		private String login;
	}
}
