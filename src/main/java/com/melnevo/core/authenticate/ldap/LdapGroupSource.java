/*
 * Each call opens its own JNDI directory context from the server settings and the optional bind
 * credentials, and a finally block closes it. getGroup searches the subtree below the group search
 * base for the group by name, then looks up each member DN to build users. authenticate finds the
 * user's entry the same way and tries a second bind as that entry with the given password. Every
 * NamingException except a failed password bind becomes an AuthenticationToolServiceException that
 * names the server and its URL.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.IRemoteGroupSource;
import com.melnevo.core.authenticate.base.RemoteGroup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.service.shared.data.User;

/** Reads groups and their members from a directory server over LDAP (JNDI) and checks its users' passwords. */
public class LdapGroupSource implements IRemoteGroupSource {

	/** The timeout for connecting and reading, in milliseconds. */
	private static final String TIMEOUT_MILLIS = "10000";

	/** The settings of the server. */
	private final LdapServerOption option;

	/** The credentials to bind with, or null to read anonymously. */
	private final ExternalCredentials credentials;

	/** The name of the server, recorded in the authenticator of the users created from it. */
	private final String serverName;

	/** Constructor. */
	public LdapGroupSource(LdapServerOption option, ExternalCredentials credentials, String serverName) {
		this.option = option;
		this.credentials = credentials;
		this.serverName = serverName;
	}

	/** {@inheritDoc} */
	@Override
	public RemoteGroup getGroup(String groupName) throws AuthenticationToolServiceException {
		DirContext context = null;
		try {
			context = new InitialDirContext(createEnvironment());
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(new String[] { option.groupNameAttribute, option.memberAttribute });
			// The {0} placeholder makes JNDI escape the group name as a filter argument, so
			// characters such as * or ( in it match literally instead of changing the filter.
			NamingEnumeration<SearchResult> results = context.search(option.groupSearchBase,
					"(" + option.groupNameAttribute + "={0})", new Object[] { groupName }, controls);
			// An unknown group gives null rather than an exception; if several entries match, only
			// the first is used.
			if (!results.hasMore()) {
				return null;
			}
			Attribute memberAttribute = results.next().getAttributes().get(option.memberAttribute);
			List<User> members = new ArrayList<>();
			if (memberAttribute != null) {
				// Each value is a member DN. Entries without the user name attribute come back
				// null from readUser and are skipped, so 3 member values where one entry lacks uid
				// yield 2 users.
				for (int i = 0; i < memberAttribute.size(); i++) {
					User member = readUser(context, String.valueOf(memberAttribute.get(i)));
					if (member != null) {
						members.add(member);
					}
				}
			}
			return new RemoteGroup(groupName, members);
		} catch (NamingException e) {
			throw new AuthenticationToolServiceException("LDAP server " + serverName + " at " + option.url + ": "
					+ e.getMessage(), e);
		} finally {
			closeQuietly(context);
		}
	}

	/**
	 * Returns whether the password is right for the user: the user's entry, found by the user name
	 * below the group search base, accepts a bind with it.
	 */
	public boolean authenticate(String userName, String password) throws AuthenticationToolServiceException {
		// Rejected before the server is contacted, because LDAP treats a simple bind with an empty
		// password as an unauthenticated bind, which can succeed.
		if (password == null || password.isEmpty()) {
			return false;
		}
		DirContext context = null;
		try {
			context = new InitialDirContext(createEnvironment());
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> results = context.search(option.groupSearchBase,
					"(" + option.userNameAttribute + "={0})", new Object[] { userName }, controls);
			if (!results.hasMore()) {
				return false;
			}
			// A fresh environment whose credential entries are overwritten, so the second bind
			// uses the found entry's DN and the given password instead of the configured bind
			// account.
			Hashtable<String, String> environment = createEnvironment();
			environment.put(Context.SECURITY_AUTHENTICATION, "simple");
			environment.put(Context.SECURITY_PRINCIPAL, results.next().getNameInNamespace());
			environment.put(Context.SECURITY_CREDENTIALS, password);
			try {
				// Opening the context performs the bind, and it is closed at once because success
				// alone is the answer. A wrong password arrives as AuthenticationException, a
				// subclass of NamingException, so it must be caught here before the outer catch
				// turns it into a service error.
				closeQuietly(new InitialDirContext(environment));
				return true;
			} catch (AuthenticationException e) {
				return false;
			}
		} catch (NamingException e) {
			throw new AuthenticationToolServiceException("LDAP server " + serverName + " at " + option.url + ": "
					+ e.getMessage(), e);
		} finally {
			closeQuietly(context);
		}
	}

	/** Reads the member entry as a user, or returns null if it has no user name. */
	private User readUser(DirContext context, String distinguishedName) throws NamingException {
		Attributes attributes = context.getAttributes(distinguishedName, new String[] { option.userNameAttribute,
				option.firstNameAttribute, option.lastNameAttribute, option.mailAttribute });
		String userName = getValue(attributes, option.userNameAttribute);
		if (userName == null) {
			return null;
		}
		// The authenticator is ldap: plus the server name, e.g. ldap:corp for a server named corp,
		// the same prefix LdapToolProvider gives its strategies.
		return new User(userName, getValue(attributes, option.firstNameAttribute),
				getValue(attributes, option.lastNameAttribute), getValue(attributes, option.mailAttribute),
				"ldap:" + serverName);
	}

	/** Returns the first value of the attribute, or null. */
	private static String getValue(Attributes attributes, String name) throws NamingException {
		Attribute attribute = attributes.get(name);
		// A multi-valued attribute gives only its first value; an attribute present without values
		// counts as missing.
		if (attribute == null || attribute.size() == 0) {
			return null;
		}
		return String.valueOf(attribute.get());
	}

	/** Creates the JNDI environment for the server and credentials. */
	private Hashtable<String, String> createEnvironment() {
		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, option.url);
		environment.put("com.sun.jndi.ldap.connect.timeout", TIMEOUT_MILLIS);
		environment.put("com.sun.jndi.ldap.read.timeout", TIMEOUT_MILLIS);
		// Without credentials the bind is anonymous; authenticate overwrites these entries for its
		// password check.
		if (credentials != null) {
			environment.put(Context.SECURITY_AUTHENTICATION, "simple");
			environment.put(Context.SECURITY_PRINCIPAL, credentials.username);
			environment.put(Context.SECURITY_CREDENTIALS, credentials.password);
		} else {
			environment.put(Context.SECURITY_AUTHENTICATION, "none");
		}
		return environment;
	}

	/** Closes the context, if one was opened. */
	private static void closeQuietly(DirContext context) {
		if (context == null) {
			return;
		}
		try {
			context.close();
		} catch (NamingException e) {
			// Nothing was read after closing, so a failure here changes no result.
		}
	}
}
