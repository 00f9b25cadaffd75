package org.solmerio.engine.service.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A summary containing information about the activity of various repositories.
 */
@ExportToTypeScript
public class RepositoryActivitySummary extends RepositorySummary {

	/** Serial Version. */
	private static final long serialVersionUID = 1L;

	/** Property for the number of commits within the last 24 hours */
	private static final String COMMITS_LAST_24_HOURS_PROPERTY = "commitsLast24Hours";
	/** Property for the number of commits within the last 7 days */
	private static final String COMMITS_LAST_7_DAYS_PROPERTY = "commitsLast7Days";
	/** Property for the number of commits within the last 30 days */
	private static final String COMMITS_LAST_30_DAYS_PROPERTY = "commitsLast30Days";
	/** Property for the total number of commits */
	private static final String COMMITS_OVERALL_PROPERTY = "commitsOverall";

	/** Number of commits within the last 24 hours */
	@JsonProperty(COMMITS_LAST_24_HOURS_PROPERTY)
	private final int commitsLast24Hours;

	/** Number of commits within the last 7 days */
	@JsonProperty(COMMITS_LAST_7_DAYS_PROPERTY)
	private final int commitsLast7Days;

	/** Number of commits within the last 30 days */
	@JsonProperty(COMMITS_LAST_30_DAYS_PROPERTY)
	private final int commitsLast30Days;

	/** Number of commits overall. */
	@JsonProperty(COMMITS_OVERALL_PROPERTY)
	private final int commitsOverall;

	/** Details about specific repositories */
	@JsonProperty("repositoriesDetails")
	private final List<RepositoryCommitOverview> repositoriesDetails = new ArrayList<>();

	/** Constructor, also used for JSON deserialization. */
	@JsonCreator
	public RepositoryActivitySummary(@JsonProperty(COMMITS_LAST_24_HOURS_PROPERTY) int commitsLast24Hours,
			@JsonProperty(COMMITS_LAST_7_DAYS_PROPERTY) int commitsLast7Days,
			@JsonProperty(COMMITS_LAST_30_DAYS_PROPERTY) int commitsLast30Days,
			@JsonProperty(COMMITS_OVERALL_PROPERTY) int commitsOverall,
			@JsonProperty("firstCommit") long firstCommit,
			@JsonProperty("mostRecentCommit") long mostRecentCommit) {
		// firstCommit and mostRecentCommit are handed to RepositorySummary and not kept in this
		// class.
		super(firstCommit, mostRecentCommit);
		this.commitsLast24Hours = commitsLast24Hours;
		this.commitsLast7Days = commitsLast7Days;
		this.commitsLast30Days = commitsLast30Days;
		// commitsOverall has no getter here, so it reaches clients only through JSON.
		this.commitsOverall = commitsOverall;
	}

	/** Getter for the number of commits within the last 24 hours */
	public int getCommitsLast24Hours() {
		return commitsLast24Hours;
	}

	/** Getter for the number of commits within the last 7 days */
	public int getCommitsLast7Days() {
		return commitsLast7Days;
	}

	/** Getter for the number of commits within the last 30 days */
	public int getCommitsLast30Days() {
		return commitsLast30Days;
	}

	/**
	 * Adds the information for a specific repository.
	 * 
	 * @param repository
	 *            The repository identifier.
	 * @param firstRepositoryLogEntry
	 *            The first repository log entry.
	 * @param mostRecentRepositoryLogEntry
	 *            The most recent repository log entry.
	 */
	public void addRepositoryRevisionRange(String repository, RepositoryLogEntry firstRepositoryLogEntry,
			RepositoryLogEntry mostRecentRepositoryLogEntry) {
		// Both log entries must be non-null. Each call appends one overview in call order, and
		// calling twice for the same repository adds a duplicate.
		repositoriesDetails
				.add(new RepositoryCommitOverview(repository, firstRepositoryLogEntry.getRevision(),
						mostRecentRepositoryLogEntry.getRevision(), firstRepositoryLogEntry.getTimestamp(),
						mostRecentRepositoryLogEntry.getTimestamp()));
	}

	/**
	 * A summary containing the information of the first and the most recent commit of a repository.
	 */
	@ExportToTypeScript
	private static class RepositoryCommitOverview implements Serializable {

		/** Serial Version. */
		private static final long serialVersionUID = 1L;

		/** Property for the name of the repository */
		private static final String REPOSITORY_PROPERTY = "repository";
		/** Property for the revision of the first commit */
		private static final String FIRST_REVISION_PROPERTY = "firstRevision";
		/** Property for the revision of the most recent commit */
		private static final String MOST_RECENT_REVISION_PROPERTY = "mostRecentRevision";
		/** Property for the timestamp of the first revision */
		private static final String FIRST_REVISION_TIMESTAMP_PROPERTY = "firstRevisionTimestamp";
		/** Property for the timestamp of the most recent commit */
		private static final String MOST_RECENT_REVISION_TIMESTAMP_PROPERTY = "mostRecentRevisionTimestamp";

		/** The name of the repository. */
		@JsonProperty(REPOSITORY_PROPERTY)
		private final String repository;

		/** The revision of the first commit. */
		@JsonProperty(FIRST_REVISION_PROPERTY)
		private final String firstRevision;

		/** The revision of the most recent commit. */
		@JsonProperty(MOST_RECENT_REVISION_PROPERTY)
		private final String mostRecentRevision;

		/** The timestamp of the first commit. */
		@JsonProperty(FIRST_REVISION_TIMESTAMP_PROPERTY)
		private final Long firstRevisionTimestamp;

		/** The timestamp of the most recent commit. */
		@JsonProperty(MOST_RECENT_REVISION_TIMESTAMP_PROPERTY)
		private final Long mostRecentRevisionTimestamp;

		/** Constructor, also used for JSON deserialization. */
		@JsonCreator
		public RepositoryCommitOverview(@JsonProperty(REPOSITORY_PROPERTY) String repository,
				@JsonProperty(FIRST_REVISION_PROPERTY) String firstRevision,
				@JsonProperty(MOST_RECENT_REVISION_PROPERTY) String mostRecentRevision,
				@JsonProperty(FIRST_REVISION_TIMESTAMP_PROPERTY) Long firstRevisionTimestamp,
				@JsonProperty(MOST_RECENT_REVISION_TIMESTAMP_PROPERTY) Long mostRecentRevisionTimestamp) {
			// Each field and its constructor parameter use the same constant, so a renamed JSON
			// property stays the same for both serialization and deserialization.
			this.repository = repository;
			this.firstRevision = firstRevision;
			this.mostRecentRevision = mostRecentRevision;
			// The timestamps are boxed Long, so a null value can be held and serialized.
			this.firstRevisionTimestamp = firstRevisionTimestamp;
			this.mostRecentRevisionTimestamp = mostRecentRevisionTimestamp;
		}
	}

}
