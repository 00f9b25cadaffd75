/*
 * Records an element's last change as a commit-associated object, so entries sort by commit time
 * through the base class. Besides the commit it holds the change type and, for a move or copy, the
 * origin path and origin commit. Jackson builds instances through the annotated constructor.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The last change of an element (file) of the repository: the commit, how it changed, and the origin of a move. */
public class ElementHistoryEntry extends CommitAssociatedObjectBase {

	/** How the element was changed. */
	@JsonProperty("changeType")
	private final ERepositoryChangeType changeType;

	/** The path the element was moved or copied from, or null. */
	@JsonProperty("originPath")
	private final String originPath;

	/** The commit of the origin the element was moved or copied from, or null. */
	@JsonProperty("originCommit")
	private final CommitDescriptor originCommit;

	/** Constructor. */
	@JsonCreator
	public ElementHistoryEntry(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("changeType") ERepositoryChangeType changeType,
			@JsonProperty("originPath") String originPath,
			@JsonProperty("originCommit") CommitDescriptor originCommit) {
		// The commit is stored only in the base class, which writes it to JSON as "commit".
		super(commit);
		this.changeType = changeType;
		this.originPath = originPath;
		// Nothing here ties the origin fields to the change type; the constructor stores whatever
		// combination it is given.
		this.originCommit = originCommit;
	}

	/** Returns how the element was changed. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the path the element was moved or copied from, or null. */
	public String getOriginPath() {
		return originPath;
	}

	/** Returns the commit of the origin, or null. */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}
}
