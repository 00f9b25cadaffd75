/*
 * Carries the body of a blacklist request: the info given to the findings and the ids they apply
 * to. The JSON constructor leaves the ids as an empty list, so a body without that field gives an
 * empty list rather than null.
 */
package org.solmerio.engine.service.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** A request to blacklist findings: the blacklist info (for additions) and the finding ids. */
public class FindingBlacklistRequestBody {

	/** The info given to each finding; may be null for removals. */
	private FindingBlacklistInfo blacklistInfo;

	/** The finding ids. */
	private List<String> findingIds = new ArrayList<>();

	/** Constructor for JSON. */
	protected FindingBlacklistRequestBody() {
		// set through fields
	}

	/** Constructor. */
	public FindingBlacklistRequestBody(FindingBlacklistInfo blacklistInfo, List<String> findingIds) {
		this.blacklistInfo = blacklistInfo;
		// The list is stored as given, not copied, so later changes by the caller show through the
		// getter.
		this.findingIds = findingIds;
	}

	/** Returns the blacklist info. */
	public FindingBlacklistInfo getBlacklistInfo() {
		return blacklistInfo;
	}

	/** Returns the finding ids. */
	public List<String> getFindingIds() {
		return findingIds;
	}
}
