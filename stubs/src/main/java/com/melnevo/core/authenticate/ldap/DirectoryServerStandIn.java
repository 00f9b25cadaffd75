// Stand-in for the company directory server (LDAP) that group import and synchronization read
// and that imported users log in at.
// It serves the users and groups of an LDIF file over LDAP on this machine, with the in-memory
// directory server of the UnboundID LDAP SDK; binds are checked against the configured bind DN
// and the userPassword of the entries.
package com.melnevo.core.authenticate.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.OperationType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.Properties;

/**
 * Serves a directory from configuration: "ldap.port", "ldap.base-dn", "ldap.ldif" (the file with
 * the entries) and optionally "ldap.bind-dn" and "ldap.bind-password"; with a bind DN, searches
 * need a bind.
 */
public class DirectoryServerStandIn {

	/** Starts the server as configured and returns it; the caller shuts it down. */
	public static InMemoryDirectoryServer start(Properties properties) throws LDAPException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(
				properties.getProperty("ldap.base-dn"));
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
				InetAddress.getLoopbackAddress(), Integer.parseInt(properties.getProperty("ldap.port")), null));
		String bindDn = properties.getProperty("ldap.bind-dn");
		if (bindDn != null) {
			config.addAdditionalBindCredentials(bindDn, properties.getProperty("ldap.bind-password"));
			config.setAuthenticationRequiredOperationTypes(EnumSet.of(OperationType.SEARCH, OperationType.COMPARE));
		}
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// The entries live only in the memory of this process, so changes made over LDAP are gone
		// when it ends, unlike a directory server that keeps its data on disk.
		server.importFromLDIF(true, properties.getProperty("ldap.ldif"));
		server.startListening();
		return server;
	}

	/** Starts the server with the properties file given as the only argument. */
	public static void main(String[] args) throws IOException, LDAPException {
		Properties properties = new Properties();
		try (InputStream input = new FileInputStream(args[0])) {
			properties.load(input);
		}
		InMemoryDirectoryServer server = start(properties);
		System.out.println("Directory server stand-in listening on port " + server.getListenPort());
	}
}
