/*
 * Jackson maps a GitHub installation JSON object onto this class, keeping only the id and the
 * nested account's login and skipping every other property. getAccountName reaches into the
 * private nested Account for the login.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An installation of the GitHub app on a user's or organization's account, as GitHub's REST API describes it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Installation {

	/** The id of the installation. */
	@JsonProperty("id")
	private long id;

	/** The account the app is installed on. */
	@JsonProperty("account")
	private Account account;

	/** Returns the id. */
	public long getId() {
		return id;
	}

	/** Returns the login of the user or organization the app is installed on. */
	public String getAccountName() {
		// Throws a NullPointerException when the JSON had no account object, since the field then
		// stays null.
		return account.login;
	}

	/** A GitHub account. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Account {

		/** The login. */
		@JsonProperty("login")
		private String login;
	}
}
