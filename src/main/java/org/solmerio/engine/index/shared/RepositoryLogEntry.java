package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One commit in the log of a project's repository: its commit descriptor, revision, author and message. */
public class RepositoryLogEntry {

	/** The commit. */
	@JsonProperty("commit")
	private CommitDescriptor commit;

	/** The revision (the Git commit id). */
	@JsonProperty("revision")
	private final String revision;

	/** The author's name. */
	@JsonProperty("author")
	private final String author;

	/** The commit message. */
	@JsonProperty("message")
	private final String message;

	/** The repository the commit comes from ("external analysis" for uploaded external data). */
	@JsonProperty("repositoryIdentifier")
	private String repositoryIdentifier = "";

	/** Constructor. */
	@JsonCreator
	public RepositoryLogEntry(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("revision") String revision, @JsonProperty("author") String author,
			@JsonProperty("message") String message) {
		this.commit = commit;
		this.revision = revision;
		this.author = author;
		this.message = message;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the repository the commit comes from. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}
}
