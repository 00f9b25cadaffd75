/*
 * Adds one HTTPS connector to a Jetty server, taking the keystore, port and bind host from the
 * server configuration.
 */
package org.solmerio.engine.service;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.solmerio.engine.service.config.ServerConfiguration;

/** Sets up HTTPS for the server. */
public class HTTPSUtils {

	/** Adds an HTTPS connector that uses the configured keystore. */
	public static void enableHTTPS(Server server, ServerConfiguration configuration) {
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		sslContextFactory.setKeyStorePath(configuration.getKeystorePath());
		sslContextFactory.setKeyStorePassword(configuration.getKeystorePassword());

		HttpConfiguration httpsConfiguration = new HttpConfiguration();
		// Keeps the Jetty version out of the response headers; the customizer marks requests on
		// this connector as secure.
		httpsConfiguration.setSendServerVersion(false);
		httpsConfiguration.setSecurePort(configuration.getHttpsPort());
		httpsConfiguration.addCustomizer(new SecureRequestCustomizer());

		// TLS is handled first and its output passed on to HTTP/1.1, the protocol named in the
		// SslConnectionFactory.
		ServerConnector httpsConnector = new ServerConnector(server,
				new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
				new HttpConnectionFactory(httpsConfiguration));
		httpsConnector.setPort(configuration.getHttpsPort());
		// Without a configured host, the connector keeps Jetty's default of listening on all
		// interfaces.
		if (configuration.getBindHostname() != null) {
			httpsConnector.setHost(configuration.getBindHostname());
		}
		server.addConnector(httpsConnector);
	}
}
