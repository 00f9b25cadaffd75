package com.melnevo.service.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Denotes a GitHub repository of which the installation has access to.
 *
 */
@ExportToTypeScript
public class GitHubRepository {

	/**
	 * The owner (account name or organization name)
	 */
	@JsonProperty("owner")
	private String owner;

	/**
	 * The name of the repository
	 */
	@JsonProperty("name")
	private String name;

	/**
	 * True if the repository is private, false otherwise
	 */
	@JsonProperty("isPrivate")
	private boolean isPrivate;

	/**
	 * The description of the repository
	 */
	@Nullable
	@JsonProperty("description")
	private String description;

	/**
	 * <code>true</code> if this repository already has a corresponding project in the project index and therefore
	 * already has a Melnevo project associated with it.
	 */
	@JsonProperty("isAnalyzed")
	private boolean isAnalyzed;

	/** Constructs a Repository from a {@link InstallationRepository} object */
	public static GitHubRepository from(InstallationRepository repo) {
		// isAnalyzed stays false here. The caller sets it after checking the project index.
		GitHubRepository gitHubRepository = new GitHubRepository();
		gitHubRepository.isPrivate = repo.isPrivateRepository();
		gitHubRepository.name = repo.getName();
		gitHubRepository.owner = repo.getOwner();
		// May be null; the field is marked nullable.
		gitHubRepository.description = repo.getDescription();
		return gitHubRepository;
	}

	/**
	 * The owner and name produce the same project id that project creation derives, which is what
	 * makes the analyzed check line up.
	 */
	public GitHubRepositoryIdentifier getGitHubRepositoryIdentifier() {
		return new GitHubRepositoryIdentifier(owner, name);
	}

	/** Returns whether the GitHub repository is analyzed in Melnevo */
	public boolean getAnalyzed() {
		return isAnalyzed;
	}

	/** Sets whether the GitHub repository is analyzed in Melnevo */
	public void setAnalyzed(boolean analyzed) {
		isAnalyzed = analyzed;
	}
}
