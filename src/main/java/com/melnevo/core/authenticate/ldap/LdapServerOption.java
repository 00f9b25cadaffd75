/*
 * Holds the public, serializable settings of one LDAP server, with defaults for common attribute
 * names, and LdapGroupSource reads the fields directly. validate returns the first problem as a
 * message, or null when the settings are usable.
 */
package com.melnevo.core.authenticate.ldap;

import org.solmerio.engine.index.shared.IOption;

/**
 * The settings of a directory server (LDAP) that groups are imported from. Stored as the server
 * multi option {@value #OPTION_NAME} with the server name as selector.
 */
public class LdapServerOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the server option. */
	public static final String OPTION_NAME = "auth.ldap";

	/** The URL of the server, e.g. ldap://127.0.0.1:389. */
	public String url;

	/**
	 * The name of the external credentials to bind with (their user name is the bind DN), or null
	 * to read anonymously.
	 */
	public String credentialsName;

	/** The entry below which groups, and the entries of users who log in, are searched. */
	public String groupSearchBase;

	/** The attribute that holds a group's name. */
	public String groupNameAttribute = "cn";

	/** The attribute of a group that holds the DNs of its members. */
	public String memberAttribute = "member";

	/** The attribute that holds a user's login name. */
	public String userNameAttribute = "uid";

	/** The attribute that holds a user's first name. */
	public String firstNameAttribute = "givenName";

	/** The attribute that holds a user's last name. */
	public String lastNameAttribute = "sn";

	/** The attribute that holds a user's e-mail address. */
	public String mailAttribute = "mail";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		if (url == null || !(url.startsWith("ldap://") || url.startsWith("ldaps://"))) {
			return "The URL must start with ldap:// or ldaps://.";
		}
		// A null or empty base is refused because both the group search and the user search need a
		// search root.
		if (groupSearchBase == null || groupSearchBase.isEmpty()) {
			return "The group search base is missing.";
		}
		return null;
	}
}
