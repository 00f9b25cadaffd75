/*
 * Names a GitHub repository by owner and name, filled from the "owner" and "name" query parameters
 * or set by the two-argument constructor. buildProjectId derives a project id from the pair, and
 * toString gives the owner/name form.
 */
package com.melnevo.service.github;

import javax.ws.rs.QueryParam;

/** Names a GitHub repository by its owner and name, given as the query parameters "owner" and "name". */
public class GitHubRepositoryIdentifier {

	/** The owner (user or organization). */
	@QueryParam("owner")
	private String owner;

	/** The name of the repository. */
	@QueryParam("name")
	private String name;

	/** Constructor for the query parameters. */
	public GitHubRepositoryIdentifier() {
	}

	/** Constructor. */
	public GitHubRepositoryIdentifier(String owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	/** Returns the owner. */
	public String getOwner() {
		return owner;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/**
	 * Returns the id of the repository's project: owner and name joined by "_", lower case (GitHub ignores case),
	 * other characters than -_.a-z0-9 replaced by "_".
	 */
	public String buildProjectId() {
		// For owner "My-Org" and name "Repo Name" the id is "my-org_repo_name"; lower-casing comes
		// first, so only the space is replaced.
		return (owner + "_" + name).toLowerCase().replaceAll("[^-_.a-z0-9]", "_");
	}

	/** Returns "owner/name". */
	@Override
	public String toString() {
		// A null owner or name appears as "null" in the text.
		return owner + "/" + name;
	}
}
