/*
 * Holds a JavaScript error report from a browser: the project of the page, the message, the page
 * URL and the user agent, all exposed only through getters.
 */
package org.solmerio.engine.service.timestamped;

/** A JavaScript error as a browser reports it. */
public class JavaScriptError {

	/** The project of the page, "" if none. */
	private String project = "";

	/** The error message. */
	private String errorMessage;

	/** The URL of the page. */
	private String url;

	/** The browser. */
	private String userAgent;

	/** Returns the project of the page, "" if none. */
	public String getProject() {
		// The field starts as "" but may still end up null, so null is mapped back to "", and
		// callers never see null.
		return project == null ? "" : project;
	}

	/** Returns the error message. */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** Returns the URL of the page. */
	public String getUrl() {
		return url;
	}

	/** Returns the browser. */
	public String getUserAgent() {
		return userAgent;
	}
}
