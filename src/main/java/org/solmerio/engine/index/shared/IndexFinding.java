/*
 * Specialises DetachedFinding for the findings index without adding any state. The protected
 * no-argument constructor lets Jackson create instances and fill their fields, and the public one
 * passes group, category, message and location to the superclass.
 */
package org.solmerio.engine.index.shared;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;

/** An origin finding as the findings index stores it. */
public class IndexFinding extends DetachedFinding {

	/** Constructor for JSON. */
	protected IndexFinding() {
		// set through fields
	}

	/** Constructor. */
	public IndexFinding(String groupName, String categoryName, String message, ElementLocation location) {
		super(groupName, categoryName, message, location);
	}
}
