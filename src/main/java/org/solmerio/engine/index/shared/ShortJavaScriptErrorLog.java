/*
 * Stores a browser error as a short log entry at level ERROR, extended with project, page URL,
 * user and browser. The copy constructor reuses every field except the project, so one entry can
 * be filed under another project.
 */
package org.solmerio.engine.index.shared;

import org.solmerio.engine.core.logging.ELogLevel;

/** The short form of a JavaScript error that a browser reported: the error, where it happened and for whom. */
public class ShortJavaScriptErrorLog extends ShortLogEntryBase {

	/** The project the error happened in, or "" if none. */
	private String project;

	/** The URL of the page. */
	private String url;

	/** The user as the log names them. */
	private String user;

	/** The browser. */
	private String userAgent;

	/** Constructor for deserialization. */
	private ShortJavaScriptErrorLog() {
		super();
	}

	/** Constructor. */
	public ShortJavaScriptErrorLog(long timestamp, String project, String message, String url, String user,
			String userAgent) {
		// The level is fixed here rather than taken as an argument.
		super(timestamp, ELogLevel.ERROR, message);
		this.project = project;
		this.url = url;
		this.user = user;
		this.userAgent = userAgent;
	}

	/** Copy constructor that puts the entry into the given project. */
	public ShortJavaScriptErrorLog(ShortJavaScriptErrorLog other, String project) {
		// The copy reads the time, message, URL, user and agent from the other entry but not its
		// level, so it always gets ERROR regardless of that entry's level.
		this(other.getTimestamp(), project, other.getMessage(), other.url, other.user, other.userAgent);
	}

	/** Returns the project the error happened in, or "" if none. */
	public String getProject() {
		return project;
	}

	/** Returns the URL of the page. */
	public String getUrl() {
		return url;
	}

	/** Returns the user as the log names them. */
	public String getUser() {
		return user;
	}

	/** Returns the browser. */
	public String getUserAgent() {
		return userAgent;
	}
}
