/*
 * Jackson targets for Bitbucket Cloud app web hook payloads, nested as payload, event data,
 * repository and pull request. Each level ignores unknown properties and binds only the fields
 * read here. The convenience getters walk down the nesting, so callers need not traverse it
 * themselves.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Pull requests of Bitbucket Cloud, as its app web hooks describe them. */
public class BitbucketPullRequest {

	/** The payload of a web hook event of the app: its data. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class UpdatedPullRequestData {

		/** The data of the event. */
		@JsonProperty("data")
		private EventData data;

		/** Returns the data. */
		public EventData getData() {
			return data;
		}

		/** Returns the full name ("workspace/slug") of the repository of the event. */
		public String getRepositoryFullName() {
			// Throws NullPointerException if the payload had no data or the data had no
			// repository.
			return data.getRepositoryFullName();
		}
	}

	/** The data of an event: the repository and, for pull request events, the pull request. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class EventData {

		/** The repository. */
		@JsonProperty("repository")
		private Repository repository;

		/** The pull request, or null. */
		@JsonProperty("pullrequest")
		private PullRequest pullRequest;

		/** Returns the full name of the repository. */
		public String getRepositoryFullName() {
			// Null when the JSON repository lacked full_name.
			return repository.fullName;
		}

		/** Returns the pull request. */
		public PullRequest getPullRequest() {
			// Null for events without a pull request, so callers check it before reading the
			// number.
			return pullRequest;
		}
	}

	/** A repository. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Repository {

		/** The full name ("workspace/slug"). */
		@JsonProperty("full_name")
		private String fullName;
	}

	/** A pull request. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PullRequest {

		/** The number of the pull request in its repository. */
		@JsonProperty("id")
		private long id;

		/** Returns the number. */
		public long getId() {
			// A missing id in the JSON leaves the primitive at 0.
			return id;
		}
	}
}
