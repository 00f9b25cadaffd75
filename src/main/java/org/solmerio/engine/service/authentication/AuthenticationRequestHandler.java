/*
 * Runs as both request filter and response filter around every REST call. The request side prefers
 * Basic credentials over the session cookie and stores a SolmeRioServiceInfo as a request
 * property. It then records the user's activity and user agent. Finally it applies the endpoint's
 * annotations, aborting with 401, 403, 404 or 500. The response side reads the same property back
 * to record project activity. Successful Basic logins are cached by a hash of the encoded header
 * value. The public helpers build the session cookies and 401 challenges that login services send.
 */
package org.solmerio.engine.service.authentication;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.annotation.Priority;
import javax.servlet.ServletContext;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.authorization.RequiresUserPermission;
import org.solmerio.engine.service.api.factory.StaticContextFactory;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.SolmeRioServiceInfo;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceLoadRecorder;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;

/**
 * Finds out who calls, from HTTP Basic (user name with password or access key) or the session
 * cookie, builds the request's service info and checks the endpoint's login and permission
 * annotations: a missing or wrong login is answered with 401, a missing permission with 403. A
 * request to a project that was answered below 400 counts its user as a user of the project.
 */
@Priority(Priorities.AUTHENTICATION)
public class AuthenticationRequestHandler implements ContainerRequestFilter, ContainerResponseFilter {

	/** The name of the session cookie. */
	public static final String SESSION_COOKIE_NAME = "melnevo-session";

	/** How long a session lasts if the user does not stay logged in. */
	private static final long SESSION_HOURS = 8;

	/** How long a session lasts if the user stays logged in. */
	private static final long STAY_LOGGED_IN_DAYS = 30;

	/** The realm named in the login challenge. */
	private static final String CHALLENGE = "Basic realm=\"Melnevo\"";

	/** The matched resource. */
	@Context
	private ResourceInfo resourceInfo;

	/** The servlet context. */
	@Context
	private ServletContext servletContext;

	@Override
	public void filter(ContainerRequestContext request) {
		ServiceLoadRecorder.recordServiceCall(System.currentTimeMillis());
		IStaticServiceContext staticContext = StaticContextFactory.getStaticContext(servletContext);
		IndexLayer indexLayer = staticContext.getIndexLayer();
		try {
			User user = null;
			String authorization = request.getHeaderString(HttpHeaders.AUTHORIZATION);
			// The scheme name is compared case-insensitively, so "basic " also matches. Wrong
			// Basic credentials are rejected at once, even for endpoints that need no login. Any
			// other Authorization header falls back to the cookie.
			if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
				user = authenticateBasic(indexLayer, authorization.substring(6).trim());
				if (user == null) {
					request.abortWith(createUnauthorizedResponse("The user name or password is wrong."));
					return;
				}
			} else {
				user = authenticateSession(indexLayer, request.getCookies().get(SESSION_COOKIE_NAME));
			}

			// Only endpoints with a "project" path parameter are tied to a project. A project name
			// that resolves to no id is answered with 404 in checkPermissions.
			String project = request.getUriInfo().getPathParameters().getFirst("project");
			String projectId = null;
			if (project != null) {
				projectId = SolmeRioServiceInfo.resolveProjectId(indexLayer, project);
			}
			SolmeRioServiceInfo info = new SolmeRioServiceInfo(staticContext, user, projectId);
			// The property is set before any check, so aborted requests carry it too. Their status
			// of 400 or above keeps the response filter from recording them.
			request.setProperty(StaticContextFactory.SERVICE_INFO_ATTRIBUTE, info);
			// Activity is recorded for every recognised user, even on endpoints that need no login
			// and before permissions are checked.
			if (user != null) {
				indexLayer.openGlobalIndex(UserLastActivityIndex.class).recordActivity(user.getUsername());
				indexLayer.openGlobalIndex(UserAgentsIndex.class).recordUserAgent(user.getUsername(),
						request.getHeaderString(HttpHeaders.USER_AGENT));
			}

			Method method = resourceInfo.getResourceMethod();
			// A null method means no resource method was matched. Such requests, and endpoints
			// marked RequiresNoLogin, skip the login and permission checks.
			if (method == null || ServiceAnnotationUtils.getMethodOrClassAnnotation(RequiresNoLogin.class, method) != null) {
				return;
			}
			if (user == null) {
				request.abortWith(createUnauthorizedResponse("Login required."));
				return;
			}
			checkPermissions(method, info, project, request);
		} catch (UnauthorizedException e) {
			request.abortWith(Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN_TYPE)
					.entity(e.getMessage()).build());
		} catch (StorageException e) {
			request.abortWith(Response.serverError().type(MediaType.TEXT_PLAIN_TYPE)
					.entity("Could not read the storage: " + e.getMessage()).build());
		}
	}

	/** Records the user's activity in the request's project if the request was allowed. */
	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException {
		SolmeRioServiceInfo info = (SolmeRioServiceInfo) request.getProperty(StaticContextFactory.SERVICE_INFO_ATTRIBUTE);
		// Requests without a user or project, and those answered with a status such as 403 or 404,
		// are not counted.
		if (info == null || info.getUser() == null || info.getProjectId() == null || response.getStatus() >= 400) {
			return;
		}
		try {
			StaticContextFactory.getStaticContext(servletContext).getIndexLayer()
					.openGlobalIndex(ProjectUserActivityIndex.class)
					.recordActivity(info.getProjectId(), info.getUser().getUsername(), Instant.now());
		} catch (StorageException e) {
			// The cause is wrapped because IOException is the only checked exception this filter
			// method may throw.
			throw new IOException("Could not record the project activity: " + e.getMessage(), e);
		}
	}

	/** Checks the permission annotations of the method; a missing project is answered with 404. */
	private static void checkPermissions(Method method, SolmeRioServiceInfo info, String project,
			ContainerRequestContext request) throws StorageException, UnauthorizedException {
		// The 404 for an unknown project comes before the permission checks, so a missing project
		// is not reported as a missing permission.
		if (project != null && info.getProjectId() == null) {
			request.abortWith(Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN_TYPE)
					.entity("The project '" + project + "' does not exist.").build());
			return;
		}
		// Every annotation present is checked in turn, so an endpoint can require several
		// permissions; the first failing check throws.
		ServicePermissions permissions = info.getPermissions();
		RequiresGlobalPermission globalPermission = ServiceAnnotationUtils.getMethodOrClassAnnotation(RequiresGlobalPermission.class, method);
		if (globalPermission != null) {
			permissions.checkGlobalPermission(globalPermission.value());
		}
		RequiresProjectPermission projectPermission = ServiceAnnotationUtils.getMethodOrClassAnnotation(RequiresProjectPermission.class, method);
		if (projectPermission != null) {
			permissions.checkProjectPermission(info.getProjectId(), projectPermission.value());
		}
		RequiresBasicPermission basicPermission = ServiceAnnotationUtils.getMethodOrClassAnnotation(RequiresBasicPermission.class, method);
		if (basicPermission != null) {
			// The checked entity is the value of the path parameter named by the annotation;
			// getFirst gives null when the request has no such parameter.
			permissions.checkBasicPermission(basicPermission.scope(),
					request.getUriInfo().getPathParameters().getFirst(basicPermission.entityPathParameter()),
					basicPermission.permissions());
		}
		RequiresUserPermission userPermission = ServiceAnnotationUtils.getMethodOrClassAnnotation(RequiresUserPermission.class, method);
		if (userPermission != null) {
			// RequiresUserPermission performs the same check as RequiresBasicPermission, with the
			// scope fixed to users.
			permissions.checkBasicPermission(EBasicPermissionScope.USERS,
					request.getUriInfo().getPathParameters().getFirst(userPermission.entityPathParameter()),
					userPermission.value());
		}
		RequiresComplexPermission complexPermission = ServiceAnnotationUtils.getMethodOrClassAnnotation(RequiresComplexPermission.class, method);
		// Complex permissions are not checked individually. Holding ACCESS_ADMINISTRATIVE_SERVICES
		// passes every one; otherwise the permission's description becomes the 403 message.
		if (complexPermission != null && !permissions.hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			throw new UnauthorizedException(complexPermission.value().getDescription());
		}
	}

	/**
	 * Returns the user whose name and password or access key are given, or null. Credentials that
	 * were right are remembered (by their hash) until users or access keys change. A blocked user
	 * (authenticator deny-all) gets null.
	 */
	private static User authenticateBasic(IndexLayer indexLayer, String encodedCredentials) throws StorageException {
		SynchronizedCacheAccess<AccessTokenCache> cacheAccess = indexLayer.getStorageCacheProvider()
				.getCacheProvider(SolmeRioServiceInfo.GLOBAL_CACHE_PARTITION).getCacheAccess(AccessTokenCache.class);
		// The cache key is the SHA-256 of the still-encoded header value, so plain credentials are
		// not stored in the cache. A hit requires exactly the same header value as an earlier
		// successful login.
		String credentialsHash = DigestUtils.sha256Hex(encodedCredentials);
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		String cachedUsername = cacheAccess.access(cache -> cache.get(credentialsHash));
		if (cachedUsername != null) {
			return userIndex.getValue(cachedUsername);
		}
		String credentials;
		try {
			// Malformed Base64 counts as a wrong login, and the caller answers the resulting null
			// with 401.
			credentials = new String(Base64.getDecoder().decode(encodedCredentials), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		// The first colon splits the credentials, so a secret may contain colons but a user name
		// may not: "user1:a:b" gives user "user1" and secret "a:b".
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String username = credentials.substring(0, colon);
		String secret = credentials.substring(colon + 1);
		String accessKey = indexLayer.openGlobalIndex(AccessKeyIndex.class).getValue(username);
		User user = userIndex.getValue(username);
		// Blocked users are refused before either secret is tried. The secret is then accepted if
		// it equals a non-empty access key or passes the user's authenticator. An empty stored key
		// never matches, so "user1:" cannot log in through it.
		if (user == null || AuthenticationManager.isDenyAll(user)
				|| !((accessKey != null && !accessKey.isEmpty() && accessKey.equals(secret))
						|| AuthenticationManager.getInstance().authenticate(username, secret, userIndex,
								indexLayer.openGlobalIndex(ServerOptionIndex.class)) != null)) {
			return null;
		}
		// Only successful logins are cached, so wrong credentials are checked again on every
		// request.
		cacheAccess.access(cache -> {
			cache.put(credentialsHash, username);
			return null;
		});
		return user;
	}

	/** Drops the remembered credentials, e.g. after an access key changed. */
	public static void clearAccessTokenCache(IMessageBroker messageBroker) {
		// The cache is not touched here; clearing relies on whatever listens to the cache
		// invalidation topic.
		messageBroker.publish(IndexLayer.CACHE_INVALIDATION_TOPIC);
	}

	/** Returns the user of a valid session, or null, also if the user is blocked. */
	private static User authenticateSession(IndexLayer indexLayer, Cookie cookie) throws StorageException {
		if (cookie == null) {
			return null;
		}
		// A token unknown to the session index leaves the request without a user, which protected
		// endpoints answer with 401.
		String username = indexLayer.openGlobalIndex(SessionIndex.class).getUsername(cookie.getValue());
		if (username == null) {
			return null;
		}
		User user = indexLayer.openGlobalIndex(UserIndex.class).getValue(username);
		// The deny-all check runs on every request, so blocking a user stops the user's existing
		// sessions from working.
		if (user == null || AuthenticationManager.isDenyAll(user)) {
			return null;
		}
		return user;
	}

	/** Starts a session for the user and returns the Set-Cookie value that carries it. */
	public static String createSessionCookie(User user, SessionIndex sessionIndex, boolean stayLoggedIn)
			throws StorageException {
		long duration;
		if (stayLoggedIn) {
			// Staying logged in gives 30 days, which is 2,592,000,000 ms; otherwise the session
			// lasts 8 hours, which is 28,800,000 ms. The session stores the current time plus this
			// duration as its end.
			duration = TimeUnit.DAYS.toMillis(STAY_LOGGED_IN_DAYS);
		} else {
			duration = TimeUnit.HOURS.toMillis(SESSION_HOURS);
		}
		String token = sessionIndex.createSession(user.getUsername(), System.currentTimeMillis() + duration);
		// HttpOnly keeps page scripts from reading the token, and Path=/ sends the cookie to every
		// path of the server.
		String cookie = SESSION_COOKIE_NAME + "=" + token + "; Path=/; HttpOnly";
		if (stayLoggedIn) {
			// Only the stay-logged-in cookie gets a Max-Age of 2,592,000 seconds, so only it
			// outlives the browser session. The other cookie is a session cookie that the browser
			// drops on close.
			cookie += "; Max-Age=" + TimeUnit.MILLISECONDS.toSeconds(duration);
		}
		return cookie;
	}

	/**
	 * Starts a session for the user and builds the response with its cookie. The cookie does not
	 * depend on the server configuration: it is valid for all paths of the server.
	 */
	public Response createSessionCookieHeader(User user, Response.ResponseBuilder responseBuilder,
			ServerConfiguration configuration, SessionIndex sessionIndex, boolean stayLoggedIn)
			throws StorageException {
		return responseBuilder.header(HttpHeaders.SET_COOKIE, createSessionCookie(user, sessionIndex, stayLoggedIn))
				.build();
	}

	/** Creates the 401 answer with the login challenge. */
	public static Response createUnauthorizedResponse(String message) {
		// The WWW-Authenticate challenge with the Basic scheme makes browsers show their login
		// prompt.
		return Response.status(Response.Status.UNAUTHORIZED).header(HttpHeaders.WWW_AUTHENTICATE, CHALLENGE)
				.type(MediaType.TEXT_PLAIN_TYPE).entity(message).build();
	}
}
