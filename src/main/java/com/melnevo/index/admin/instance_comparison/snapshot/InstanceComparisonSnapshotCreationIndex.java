/*
 * Declares the change-tracking global index that stores snapshots under their ids; both triggers
 * read from it and the snapshot trigger writes to it.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The snapshots of this instance, by id. */
public class InstanceComparisonSnapshotCreationIndex extends ChangeTrackingValueIndexBase<InstanceComparisonSnapshotCreation>
		implements IGlobalIndex {

	/** Constructor. */
	public InstanceComparisonSnapshotCreationIndex() {
		super(InstanceComparisonSnapshotCreation.class);
	}
}
