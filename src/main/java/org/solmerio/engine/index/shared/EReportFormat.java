/*
 * Enumerates the formats of external reports, each with a display name and a flag that says
 * whether reports of that format may be uploaded.
 */
package org.solmerio.engine.index.shared;

/** The formats of external reports that can be uploaded. */
public enum EReportFormat {

	/** Checkstyle's XML report of findings: files with their errors (line, severity, message, source check). */
	CHECKSTYLE("Checkstyle", true),

	/** The JSON report of the tests of a run: each test's result, duration and the lines it covered. */
	TESTWISE_COVERAGE("Testwise Coverage", true);

	/** The readable name. */
	private final String readableName;

	/** Whether reports of the format may be uploaded. */
	private final boolean allowedForUpload;

	/** Constructor. */
	EReportFormat(String readableName, boolean allowedForUpload) {
		// Both constants pass true, so isAllowedForUpload returns true for every format listed
		// here.
		this.readableName = readableName;
		this.allowedForUpload = allowedForUpload;
	}

	/** Returns the readable name. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns whether reports of the format may be uploaded. */
	public boolean isAllowedForUpload() {
		return allowedForUpload;
	}
}
