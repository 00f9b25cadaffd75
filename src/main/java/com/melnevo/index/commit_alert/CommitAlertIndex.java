/*
 * A value index of CommitAlerts keyed by the commit descriptor's string form; getEntries looks up
 * a list of commits one at a time.
 */
package com.melnevo.index.commit_alert;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** The commit alerts of each analysed commit of a project. */
public class CommitAlertIndex extends ValueIndexBase<CommitAlerts> implements IProjectIndex {

	/** Constructor. */
	public CommitAlertIndex() {
		super(CommitAlerts.class);
	}

	/** Returns the alerts of the commits, in order, with null for a commit without alerts. */
	public List<CommitAlerts> getEntries(List<CommitDescriptor> commits) throws StorageException {
		List<CommitAlerts> alerts = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			// The key is commit.toString(), so alerts must be stored under exactly that string. A
			// missing key puts null at that position, which keeps the result the same length and
			// order as the input.
			alerts.add(getValue(commit.toString()));
		}
		return alerts;
	}
}
