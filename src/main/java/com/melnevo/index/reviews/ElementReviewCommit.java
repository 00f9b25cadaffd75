package com.melnevo.index.reviews;

/** A commit that reviewed an element. */
public class ElementReviewCommit {

	/** The review status of an element. */
	public enum EReviewStatus {
		/** Not reviewed. */
		NONE
	}
}
