/*
 * Immutable connection data for another server: a base URL, a user name and an access key.
 * HttpRequest uses them for the Basic login, and ServiceClientUris uses the URL for building
 * service URIs.
 */
package org.solmerio.engine.service.shared.client;

/** Where another instance of this server runs, and the login used there. */
public class ServerDetails {

	/** The base URL, ending with a slash. */
	private final String url;

	/** The user name. */
	private final String username;

	/** The access key (or password) of the user. */
	private final String accessKey;

	/** Constructor. A slash is added to the URL if it has none at its end. */
	public ServerDetails(String url, String username, String accessKey) {
		// Ensuring a trailing slash lets paths be appended directly, so "x" and "x/" both become
		// "x/". Only one slash is ever added.
		this.url = url.endsWith("/") ? url : url + "/";
		this.username = username;
		this.accessKey = accessKey;
	}

	/** Returns the base URL, ending with a slash. */
	public String getUrl() {
		return url;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns the access key (or password) of the user. */
	public String getAccessKey() {
		return accessKey;
	}
}
