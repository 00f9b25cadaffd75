/*
 * Carries the result of a validated SAML login: the chosen user name, the provider's settings, and
 * a map from attribute Name to first value. getAttribute looks values up by names such as those
 * configured in the option.
 */
package com.melnevo.core.authenticate.saml;

import java.util.Map;

/** A user as a validated SAML response describes them. */
public class SamlUser {

	/** The user name here. */
	private final String melnevoUserName;

	/** The settings of the identity provider that issued the response. */
	private final SamlAuthenticationOption samlServer;

	/** The first value of each attribute of the response. */
	private final Map<String, String> attributes;

	/** Constructor. */
	public SamlUser(String melnevoUserName, SamlAuthenticationOption samlServer, Map<String, String> attributes) {
		this.melnevoUserName = melnevoUserName;
		this.samlServer = samlServer;
		this.attributes = attributes;
	}

	/** Returns the user name here. */
	public String getMelnevoUserName() {
		return melnevoUserName;
	}

	/** Returns the settings of the identity provider that issued the response. */
	public SamlAuthenticationOption getSamlServer() {
		return samlServer;
	}

	/** Returns the first value of the attribute, or null if the response has none (or the name is null). */
	public String getAttribute(String name) {
		// Handles the option's nullable attribute names, e.g. a null userNameAttribute, so callers
		// can pass them straight through.
		if (name == null) {
			return null;
		}
		return attributes.get(name);
	}
}
