/*
 * Carries the id of a single review finding to resolve, on top of the inherited session-based
 * query options; the field starts null and is only set and read through its accessor pair.
 */
package com.melnevo.service.external.input;

/** The parameters of the resolution of a review finding: the session parameters and the id of the finding. */
public class ReviewFindingResolutionServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	/** The id of the resolved finding. */
	private String findingId;

	/** Returns the {@link #findingId}. */
	public String getFindingId() {
		return findingId;
	}

	/** Sets the {@link #findingId}. */
	public void setFindingId(String findingId) {
		this.findingId = findingId;
	}
}
