/*
 * Jackson fills the list from the repositories array of a GitHub response, and callers then pick
 * one entry out of it by name.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The repositories an installation of the GitHub app may access, as GitHub's REST API lists them. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallationRepositories {

	/** The repositories. */
	@JsonProperty("repositories")
	private List<InstallationRepository> repositories = new ArrayList<>();

	/** Returns the repositories. */
	public List<InstallationRepository> getRepositories() {
		return repositories;
	}

	/** Returns the repository with the name (compared ignoring case, as GitHub does), if any. */
	public Optional<InstallationRepository> getRepositoryByName(String name) {
		// Streams in list order and returns the first match, so of two names that differ only in
		// case the earlier one wins; an entry with a null name throws here.
		return repositories.stream().filter(repository -> repository.getName().equalsIgnoreCase(name)).findFirst();
	}
}
