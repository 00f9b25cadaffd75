/*
 * Describes one logged commit with a fixed revision, author, message and set of commit types, plus
 * a repository identifier that is set afterwards. Jackson builds entries through the annotated
 * constructor. The protected copy constructor lets subclasses start from an existing entry, and
 * the commit itself is held by the base class.
 */
package org.solmerio.engine.index.shared;

import java.util.EnumSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One commit in the log of a project's repository: its commit descriptor, revision, author, message and types. */
public class RepositoryLogEntry extends CommitAssociatedObjectBase {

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

	/** What the commit changed. */
	@JsonProperty("commitTypes")
	private final EnumSet<ECommitType> commitTypes;

	/** Constructor. */
	@JsonCreator
	public RepositoryLogEntry(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("revision") String revision, @JsonProperty("author") String author,
			@JsonProperty("message") String message, @JsonProperty("commitTypes") EnumSet<ECommitType> commitTypes) {
		super(commit);
		this.revision = revision;
		this.author = author;
		this.message = message;
		// A null set becomes an empty one and a given set is copied, so later changes to the
		// caller's set do not reach this entry.
		this.commitTypes = commitTypes == null ? EnumSet.noneOf(ECommitType.class) : EnumSet.copyOf(commitTypes);
	}

	/** Copy constructor. */
	protected RepositoryLogEntry(RepositoryLogEntry other) {
		// Going through the main constructor copies the commit types again. The repository
		// identifier is not a constructor argument, so it is copied afterwards; otherwise the copy
		// would fall back to the field's initial value.
		this(other.getCommit(), other.revision, other.author, other.message, other.commitTypes);
		this.repositoryIdentifier = other.repositoryIdentifier;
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

	/** Returns the repository the commit comes from. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** Sets the repository the commit comes from. */
	public void setRepositoryIdentifier(String repositoryIdentifier) {
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/** Returns what the commit changed. */
	public EnumSet<ECommitType> getCommitTypes() {
		return commitTypes;
	}
}
