package com.melnevo.index.issues;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;

/** The current issues of a project's issue tracker, by id. */
public class IssueIndex extends ChangeTrackingValueIndexBase<MelnevoIssue> implements IProjectIndex {

	/** Constructor. */
	public IssueIndex() {
		super(MelnevoIssue.class);
	}
}
