/*
 * Jackson targets for repositories in Bitbucket REST answers. Only the slug and the project key
 * are bound, and unknown JSON properties are ignored at each level.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The repositories of a Bitbucket installation, as the Bitbucket REST API describes them. */
public class BitbucketInstallationRepositories {

	/** A repository: its slug and the project it belongs to. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class InstallationRepository {

		/** The slug (URL name) of the repository. */
		@JsonProperty("slug")
		private String slug;

		/** The project of the repository. */
		@JsonProperty("project")
		private Project project;

		/** Returns the slug. */
		public String getSlug() {
			return slug;
		}

		/** Returns the key of the repository's project. */
		public String getProjectKey() {
			// Throws NullPointerException when the JSON had no project, since the field then stays
			// null.
			return project.key;
		}
	}

	/** A Bitbucket project. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Project {

		/** The key of the project. */
		@JsonProperty("key")
		private String key;
	}
}
