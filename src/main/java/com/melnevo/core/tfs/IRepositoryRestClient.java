/*
 * Defines the JSON shapes of a repository reply: a Repository that nests a Project. Jackson fills
 * both into private fields named by @JsonProperty and ignores unknown JSON fields.
 */
package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The REST API of the repositories of an Azure DevOps (TFS) server. */
public interface IRepositoryRestClient {

	/** A Git repository: its name and its project. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class Repository {

		/** The name of the repository. */
		@JsonProperty("name")
		private String name;

		/** The project of the repository. */
		@JsonProperty("project")
		private Project project;

		/** Returns the name. */
		public String getName() {
			return name;
		}

		/** Returns the name of the repository's project. */
		public String getProjectName() {
			// Reads the nested project's private field directly, which Java allows because both
			// classes are nested in the same interface.
			return project.name;
		}
	}

	/** An Azure DevOps project. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class Project {

		/** The name of the project. */
		@JsonProperty("name")
		private String name;
	}
}
