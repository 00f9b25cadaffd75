/*
 * Stores ElementReviewStatus values in a project index under the fixed name held in INDEX_NAME.
 */
package com.melnevo.index.reviews;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;

/** The review status of the elements of a project by uniform path, historized, as uploaded by the reviews. */
public class ElementReviewStatusIndex extends ChangeTrackingValueIndexBase<ElementReviewStatus>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "element-review-uploads";

	/** Constructor. */
	public ElementReviewStatusIndex() {
		super(ElementReviewStatus.class);
	}

	/** {@inheritDoc} */
	@Override
	public String getIndexName() {
		// Exposing the name as a constant lets other code address the same index without a
		// descriptor instance.
		return INDEX_NAME;
	}
}
