/*
 * Extends the session-based upload options with a version string, which stays null until
 * setVersion is called.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

/** The options of an upload that names the version of the uploaded program instead of a commit. */
public class VersionBasedExternalUploadServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	/** The version of the program. */
	private String version;

	/** Returns the version of the program. */
	public String getVersion() {
		return version;
	}

	/** Sets the version of the program. */
	public void setVersion(String version) {
		this.version = version;
	}
}
