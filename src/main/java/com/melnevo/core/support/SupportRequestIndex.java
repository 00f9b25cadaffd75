/*
 * Declares a global value index whose values are SupportRequestData records, which are plain
 * public fields with no getters or checks.
 */
package com.melnevo.core.support;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;

/** The support requests that users entered and have not downloaded yet, keyed by user name. */
public class SupportRequestIndex extends ValueIndexBase<SupportRequestIndex.SupportRequestData> implements IGlobalIndex {

	/** Constructor. */
	public SupportRequestIndex() {
		// Passing the value class lets the base index know which type it stores and returns.
		super(SupportRequestData.class);
	}

	/** What the user entered for a support request. */
	public static class SupportRequestData {

		/** The description of the problem. */
		public String problemDescription;

		/** The user agent of the browser that sent the request. */
		public String userAgent;
	}
}
