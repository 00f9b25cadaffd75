/*
 * Identifies one finding of a task by its id and the branch it lives on, with null standing for
 * the default branch. It is serializable so it can be kept inside a Task, and a deserializer fills
 * it through the protected constructor.
 */
package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/** A finding of a task: its id and the branch it lives on (null for the default branch). */
public class FindingIdWithBranch implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The finding id. */
	private String findingId;

	/** The branch, or null. */
	private String branchName;

	/** Constructor for JSON. */
	protected FindingIdWithBranch() {
		// set through fields
	}

	/** Constructor. */
	public FindingIdWithBranch(String findingId, String branchName) {
		this.findingId = findingId;
		this.branchName = branchName;
	}

	/** Returns the finding id. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the branch, or null. */
	public String getBranchName() {
		return branchName;
	}
}
