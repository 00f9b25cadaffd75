/*
 * Holds one element's review state as an immutable value. Jackson writes it from the annotated
 * fields and reads it back through the annotated constructor.
 */
package com.melnevo.index.reviews;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.reviews.ElementReviewCommit.EReviewStatus;

/** The review status of an element: the status, the reviewer and the time of the review (-1 if none). */
public class ElementReviewStatus {

	/** The status. */
	@JsonProperty("status")
	private final EReviewStatus status;

	/** The reviewer, or null. */
	@JsonProperty("reviewer")
	private final String reviewer;

	/** The time of the review in milliseconds, or -1. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public ElementReviewStatus(@JsonProperty("status") EReviewStatus status,
			@JsonProperty("reviewer") String reviewer, @JsonProperty("timestamp") long timestamp) {
		// The constructor accepts any values, including a null status and reviewer. The -1
		// convention for a missing timestamp is left to callers.
		this.status = status;
		this.reviewer = reviewer;
		this.timestamp = timestamp;
	}
}
