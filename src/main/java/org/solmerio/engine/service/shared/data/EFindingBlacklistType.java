/*
 * Names the two kinds of blacklisting a finding. Each constant carries a label for display, while
 * code compares the constants themselves.
 */
package org.solmerio.engine.service.shared.data;

/** The kinds of blacklisting a finding: tolerated, or a false positive. */
public enum EFindingBlacklistType {

	/** The finding is real but tolerated. */
	TOLERATED("Tolerated"),

	/** The finding is wrong. */
	FALSE_POSITIVE("False positive");

	/** The name shown to users. */
	private final String readableName;

	/** Constructor. */
	EFindingBlacklistType(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}
}
