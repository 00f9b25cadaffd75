package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A user of the server. */
public class User {

	/** The user name, which identifies the user. */
	@JsonProperty("username")
	private final String username;

	/** How the user logs in, e.g. a password hash; see AuthenticationManager. */
	@JsonProperty("authenticator")
	private String authenticator;

	/** Constructor. */
	@JsonCreator
	public User(@JsonProperty("username") String username, @JsonProperty("authenticator") String authenticator) {
		this.username = username;
		this.authenticator = authenticator;
	}

	/** Returns the user name. */
	public String getUsername() {
		return username;
	}

	/** Returns how the user logs in. */
	public String getAuthenticator() {
		return authenticator;
	}

	/** Sets how the user logs in. */
	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}
}
