/*
 * Maps each kind of remote authentication server to a new provider of its strategies; only LDAP is
 * handled.
 */
package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.ldap.LdapToolProvider;

import org.solmerio.engine.service.shared.data.EAuthenticationTool;

/** Finds the provider of each kind of remote authentication server. */
public class AuthenticationToolUtils {

	/** Returns the provider for the kind of server. */
	public static IAuthenticationToolProvider getProvider(EAuthenticationTool tool) {
		// Any other kind throws IllegalArgumentException, and a null tool throws
		// NullPointerException from the switch itself.
		switch (tool) {
		case LDAP:
			return new LdapToolProvider();
		default:
			throw new IllegalArgumentException("No provider for " + tool);
		}
	}
}
