/*
 * Declares the change-tracking global index that stores comparisons under their ids; the
 * comparison trigger reads and writes it using the job argument.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;

/** The comparisons of this instance with others, by id. */
public class InstanceComparisonComputationIndex extends ChangeTrackingValueIndexBase<InstanceComparisonComputation>
		implements IGlobalIndex {

	/** Constructor. */
	public InstanceComparisonComputationIndex() {
		super(InstanceComparisonComputation.class);
	}
}
