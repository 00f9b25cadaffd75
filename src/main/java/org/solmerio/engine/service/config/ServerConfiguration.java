/*
 * Reads server settings from a Properties object on demand, and every getter goes through get, so
 * a missing, empty or all-whitespace value counts as unset and all others are trimmed. Numeric
 * settings fall back to a default when unset and fail with IllegalArgumentException when not a
 * number. The instance name and the HTTPS check are built from the host, port and keystore
 * settings.
 */
package org.solmerio.engine.service.config;

import java.io.File;
import java.util.Properties;

/**
 * The settings of the server, read from the properties file named on the command line. See the
 * example file server.properties for the keys.
 */
public class ServerConfiguration {

	/** The properties. */
	private final Properties properties;

	/** Constructor. */
	public ServerConfiguration(Properties properties) {
		this.properties = properties;
	}

	/** Returns the value of the key, or null if it is not set or empty. */
	private String get(String key) {
		String value = properties.getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return value.trim();
	}

	/** Returns the value of the key as number. */
	private int getInt(String key, int defaultValue) {
		// For example " 9000 " yields 9000 after trimming, an unset key yields the default, and
		// "80a" fails with a message naming the key.
		String value = get(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The setting " + key + " must be a number, not '" + value + "'.", e);
		}
	}

	/** Returns the HTTP port; 0 means no plain HTTP connector. */
	public int getHttpPort() {
		return getInt("server.port", 8080);
	}

	/** Returns the host name or address to bind, or null for all interfaces. */
	public String getBindHostname() {
		return get("server.host");
	}

	/** Returns the URL prefix, e.g. "melnevo/" or "". */
	public String getUrlPrefix() {
		String prefix = get("server.url-prefix");
		if (prefix == null) {
			return "";
		}
		return prefix;
	}

	/** Returns the name of this instance, shown e.g. in instance comparisons; by default host and port. */
	public String getInstanceName() {
		String name = get("server.instance-name");
		if (name == null) {
			// With neither name nor host set and the port unset, this gives "localhost:8080".
			return (getBindHostname() == null ? "localhost" : getBindHostname()) + ":" + getHttpPort();
		}
		return name;
	}

	/** Returns the folder of the storage, or null to keep all data in memory. */
	public File getDataFolder() {
		String folder = get("storage.folder");
		if (folder == null) {
			return null;
		}
		return new File(folder);
	}

	/** Returns the password of the administrator that the first start creates, or null. */
	public String getAdminPassword() {
		return get("admin.password");
	}

	/** Returns whether the service log names users (service-log.include-users, default true), else it names them by a pseudonym. */
	public boolean isServiceLogIncludeUsers() {
		String value = get("service-log.include-users");
		// Unset means true; any value other than "true" in any letter case, such as "yes", means
		// false.
		return value == null || Boolean.parseBoolean(value);
	}

	/** Returns whether HTTPS is configured, i.e. a keystore is given. */
	public boolean isHttpsConfigured() {
		// HTTPS counts as configured exactly when https.keystore has a non-blank value, whatever
		// the port and password settings are.
		return get("https.keystore") != null;
	}

	/** Returns the HTTPS port. */
	public int getHttpsPort() {
		return getInt("https.port", 8443);
	}

	/** Returns the path of the keystore with the server's certificate. */
	public String getKeystorePath() {
		return get("https.keystore");
	}

	/** Returns the password of the keystore. */
	public String getKeystorePassword() {
		return get("https.keystore-password");
	}
}
