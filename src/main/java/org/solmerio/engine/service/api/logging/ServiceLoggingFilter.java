/*
 * Runs after every resource call and writes one entry to a service log: always for a status of 400
 * or above, and otherwise only for methods that may change data. The entry goes to the project's
 * log when the request's service info names a project, else to the global log. When the info says
 * users must not be named, the user appears under a stable pseudonym derived from a random secret
 * that is stored once in the global meta index.
 */
package org.solmerio.engine.service.api.logging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.factory.StaticContextFactory;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.index.ProjectServiceLogIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;

/**
 * Writes the service calls to the service log (of the request's project, else the global one):
 * failed calls (ERROR for status 500 and above, WARN for 400 and above) and calls that change
 * data (INFO), with the user, or a pseudonym of the user if the log shall not name users.
 */
public class ServiceLoggingFilter implements ContainerResponseFilter {

	/** The server log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The methods that only read. */
	private static final Set<String> READING_METHODS = Set.of("GET", "HEAD", "OPTIONS");

	/** The servlet context. */
	@Context
	private ServletContext servletContext;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		int status = response.getStatus();
		// Maps, e.g., 503 to ERROR, 404 to WARN, and 200 or 302 to INFO.
		ELogLevel level = status >= 500 ? ELogLevel.ERROR : status >= 400 ? ELogLevel.WARN : ELogLevel.INFO;
		// Skips only successful reads, so a failed GET is still logged, while a successful POST,
		// PUT or DELETE is logged at INFO.
		if (level == ELogLevel.INFO && READING_METHODS.contains(request.getMethod())) {
			return;
		}
		// getPath has no leading slash, so a slash is added, e.g. "POST /projects/x answered 204".
		String message = request.getMethod() + " /" + request.getUriInfo().getPath() + " answered " + status;
		// Appends the body only for failures whose entity is a plain String, such as an error
		// text.
		if (level != ELogLevel.INFO && response.getEntity() instanceof String) {
			message += ": " + response.getEntity();
		}
		IStaticServiceContext staticContext = StaticContextFactory.getStaticContext(servletContext);
		IndexLayer indexLayer = staticContext.getIndexLayer();
		// In a servlet container, JAX-RS request properties are the servlet request attributes, so
		// this reads what StaticContextFactory.get reads. It is null when authentication never
		// stored an info object.
		ISolmeRioServiceInfo info = (ISolmeRioServiceInfo) request
				.getProperty(StaticContextFactory.SERVICE_INFO_ATTRIBUTE);
		try {
			String details = null;
			// Without an info object or a user, the entry has no details.
			if (info != null && info.getUser() != null) {
				details = "User: " + determineLoggedUserName(info.isServiceLogIncludeUsers(),
						info.getUser().getUsername(), indexLayer.openGlobalIndex(MetaIndex.class));
			}
			LogIndexBase<ShortServiceLog, DetailedServiceLog> index;
			if (info != null && info.getProjectId() != null) {
				index = indexLayer.openNonHistorizedProjectIndex(ProjectServiceLogIndex.class, info.getProjectId());
			} else {
				index = indexLayer.openGlobalIndex(ServiceLogIndex.class);
			}
			index.addEntry(new DetailedServiceLog(System.currentTimeMillis(), level, message, details));
		} catch (StorageException e) {
			LOGGER.error("Could not write to the service log: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the name under which the user appears in logs: the user name, or, if users shall not
	 * be named, a pseudonym made from it with a secret kept in the global meta index.
	 */
	public static String determineLoggedUserName(boolean includeUsers, String username, MetaIndex metaIndex)
			throws StorageException {
		// When users may be named, no secret is read or created.
		if (includeUsers) {
			return username;
		}
		// The secret is created on first use and stored, so a user's pseudonym stays the same
		// across calls and restarts.
		PseudonymSecret secret = metaIndex.getValue(PseudonymSecret.class);
		if (secret == null) {
			// 16 random bytes are stored as 32 hex characters.
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			secret = new PseudonymSecret();
			secret.secret = HexFormat.of().formatHex(bytes);
			metaIndex.setValue(secret, PseudonymSecret.class);
		}
		try {
			// Hashes the secret followed by the user name, so the same name always gives the same
			// hash while the secret stays unchanged.
			byte[] hash = MessageDigest.getInstance("SHA-256")
					.digest((secret.secret + username).getBytes(StandardCharsets.UTF_8));
			// Keeps the first 6 of the 32 hash bytes, e.g. "user-" followed by 12 hex characters.
			return "user-" + HexFormat.of().formatHex(hash, 0, 6);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is missing from the Java runtime", e);
		}
	}

	/** The secret from which the pseudonyms of users are made. */
	public static class PseudonymSecret {

		/** The secret. */
		public String secret;
	}
}
