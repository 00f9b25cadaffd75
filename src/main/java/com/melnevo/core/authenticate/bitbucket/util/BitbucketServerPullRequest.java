/*
 * Jackson target for Bitbucket Server pull requests. It binds the id and the target ref, and
 * reuses the installation repository type for the ref's repository, so the project key and slug
 * are read from the same fields as there.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Pull requests of a Bitbucket server, as its REST API describes them. */
public class BitbucketServerPullRequest {

	/** A pull request: its number and the refs it merges from and into. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PullRequest {

		/** The number of the pull request in its target repository. */
		@JsonProperty("id")
		private long id;

		/** The ref the changes are merged into. */
		@JsonProperty("toRef")
		private Ref toRef;

		/** Returns the number. */
		public long getId() {
			// 0 when the JSON has no id.
			return id;
		}

		/** Returns the key of the target repository's project. */
		public String getTargetProjectKey() {
			// Follows toRef to its repository and then its project; a level missing from the JSON
			// throws NullPointerException.
			return toRef.repository.getProjectKey();
		}

		/** Returns the slug of the target repository. */
		public String getRepoSlug() {
			// Throws NullPointerException if toRef or its repository is absent.
			return toRef.repository.getSlug();
		}
	}

	/** A ref of a pull request: the branch and its repository. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Ref {

		/** The repository of the ref. */
		@JsonProperty("repository")
		private BitbucketInstallationRepositories.InstallationRepository repository;
	}
}
