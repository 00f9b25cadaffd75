/*
 * Builds and runs an embedded Jetty server that serves the Jersey application under a configurable
 * URL prefix. The constructor only normalizes the prefix and stores settings. startDemons creates
 * the Server, adds a plain HTTP connector when a port is set and HTTPS when configured, then
 * installs the handler chain and starts it. The chain is a Jersey servlet context with a CORS
 * filter, optionally wrapped by the webpack proxy step, followed by a root redirect. When HTTPS is
 * configured, the whole chain sits behind a constraint that requires confidential transport. The
 * server field stays null until startDemons runs, so stopServer and isRunning can be called safely
 * before start.
 */
package org.solmerio.engine.service;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.IndexRunnableBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.ApiApplication;
import org.solmerio.engine.service.api.factory.StaticContextFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The Web service server. Once started it runs until {@link #stopServer()} is
 * called.
 */
public class ServiceServer extends IndexRunnableBase {

	/** logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Hostname */
	private final String hostname;

	/** HTTP Port */
	private final int port;

	/** URL prefix (without leading, with trailing slash) */
	private final String urlPrefix;

	/** Jetty server */
	private Server server;

	/** Server configuration */
	private final ServerConfiguration serverConfiguration;

	/** Creates a web service server for the given configuration */
	public ServiceServer(ServerConfiguration configuration) {
		String urlPrefix = configuration.getUrlPrefix();
		// The order matters. "/melnevo" becomes "melnevo/", and both "/" and "" become "",
		// because the slash is added before the leading one is removed.
		urlPrefix = StringUtils.ensureEndsWith(urlPrefix, "/");
		urlPrefix = StringUtils.stripPrefix(urlPrefix, "/");
		this.urlPrefix = urlPrefix;

		// A port of 0 means no plain HTTP connector is created in startDemons.
		this.port = configuration.getHttpPort();
		// May be null, in which case the connector's host is left unset and Jetty binds all
		// interfaces.
		this.hostname = configuration.getBindHostname();
		serverConfiguration = configuration;
	}

	@Override
	protected void startDemons() {
		server = new Server();
		if (port != 0) {
			HttpConfiguration httpConfiguration = new HttpConfiguration();
			// Keeps the Jetty version out of the Server response header.
			httpConfiguration.setSendServerVersion(false);
			if (serverConfiguration.isHttpsConfigured()) {
				// Jetty uses this secure port when it redirects plain HTTP requests that fail the
				// confidential constraint set up in createHandler.
				httpConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
			}

			ServerConnector httpConnector = new ServerConnector(server,
					new HttpConnectionFactory(httpConfiguration));
			httpConnector.setPort(port);
			if (hostname != null) {
				httpConnector.setHost(hostname);
			}
			server.addConnector(httpConnector);
		}

		// Runs even when port is 0, so a server with only HTTPS is possible.
		if (serverConfiguration.isHttpsConfigured()) {
			HTTPSUtils.enableHTTPS(server, serverConfiguration);
		}

		// The handler is built here rather than in the constructor because it needs the Server
		// instance created above.
		try {
			server.setHandler(createHandler());
			server.start();
		} catch (Exception e) {
			LOGGER.fatal("Exception occurred in the HTTP server: " + e.getMessage(), e);
			// startDemons declares no checked exceptions, so every start failure, including a
			// StorageException from createHandler, surfaces as this wrapper.
			throw new ServerStartFailedException(e);
		}
	}

	private Handler createJerseyHandler(
			IStaticServiceContext staticServiceContext, String prefix
	) {
		// Passing the server attaches the context to it, and the prefix, which has a leading
		// slash, becomes the context path.
		ServletContextHandler context = new ServletContextHandler(server, prefix);

		ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/*");
		jerseyServlet.setInitParameter("javax.ws.rs.Application", ApiApplication.class.getName());

		// Register context factory
		StaticContextFactory.attachTo(context, staticServiceContext);

		addCrossOriginFilter(context);

		return context;
	}

	/**
	 * Lets any origin send any header with every EHttpMethod. The methods are listed as their
	 * comma-joined toString values, so a constant added to the enum is allowed automatically. With
	 * chainPreflight false, the filter answers preflight OPTIONS requests itself and they never
	 * reach Jersey. A null dispatcher set applies the filter to ordinary requests.
	 */
	private static void addCrossOriginFilter(ServletContextHandler context) {
		FilterHolder filterHolder = new FilterHolder(CrossOriginFilter.class);
		filterHolder.setInitParameter("allowedHeaders", "*");
		filterHolder.setInitParameter("allowedOrigins", "*");
		filterHolder.setInitParameter("allowedMethods",
				Arrays.stream(EHttpMethod.values()).map(EHttpMethod::toString).collect(Collectors.joining(",")));
		filterHolder.setInitParameter("chainPreflight", Boolean.FALSE.toString());
		context.addFilter(filterHolder, "/*", null);
	}

	/** Creates the Jetty handler structure. */
	private Handler createHandler() throws StorageException {
		// indexLayer, specLoader and lockProvider are not declared here and come from
		// IndexRunnableBase.
		StaticServiceContext staticServiceContext = new StaticServiceContext(indexLayer, specLoader, urlPrefix,
				serverConfiguration, lockProvider);

		String prefix = "/" + UniformPathUtils.cleanPath(urlPrefix);
		Handler mainHandler = createJerseyHandler(staticServiceContext, prefix);

		// Each wrap replaces mainHandler, so the redirect step wraps whatever the proxy step
		// returned.
		mainHandler = WebpackDevServerProxyHandler.wrapInProxyIfNeeded(mainHandler, prefix);
		mainHandler = wrapInRedirectHandler(mainHandler);

		if (serverConfiguration.isHttpsConfigured()) {
			Constraint constraint = new Constraint();
			constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);

			ConstraintMapping constraintMapping = new ConstraintMapping();
			constraintMapping.setConstraint(constraint);
			constraintMapping.setPathSpec("/*");

			ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
			securityHandler.setConstraintMappings(new ConstraintMapping[] { constraintMapping });
			securityHandler.setHandler(mainHandler);
			return securityHandler;
		} else {
			return mainHandler;
		}
	}

	/** Wraps the primary handler in a redirection for the context root path. */
	private Handler wrapInRedirectHandler(Handler primaryHandler) {
		RewriteHandler rewriteHandler = new RewriteHandler();
		// With the prefix "melnevo/", a request for "/" is redirected to "/melnevo/".
		rewriteHandler.addRule(new RedirectPatternRule("/", "/" + urlPrefix));
		// HandlerList tries Jersey first. The rewrite rule only sees requests that no earlier
		// handler marked as handled, e.g. "/" when the prefix is "melnevo/".
		return new HandlerList(primaryHandler, rewriteHandler);
	}

	/** Stops the server. */
	public void stopServer() throws Exception {
		// server is null until startDemons runs, so stopping before start does nothing.
		if (server != null) {
			server.stop();
		}
	}

	/** Returns the URL prefix */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Whether the server is running. */
	public boolean isRunning() {
		// Reports false before startDemons has created the server.
		if (server != null) {
			return server.isRunning();
		}
		return false;
	}
}
