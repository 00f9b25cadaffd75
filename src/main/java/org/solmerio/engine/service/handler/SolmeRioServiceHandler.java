/*
 * Acts as the single JAX-RS entry point for engine services; each HTTP method delegates to handle.
 * handle resolves the service path parameter to a class in ServiceRegistry, checks scope, project,
 * login and debug permission, creates a fresh service instance, and turns the request into an
 * HttpQuery. The service's HttpResult is copied back into a Response with its status, content,
 * MIME type and headers. The @Context fields are injected by the framework per request and are
 * read only inside handle and getParameters.
 */
package org.solmerio.engine.service.handler;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Reaches the services on {@link SolmeRioServiceBase}: /{id}/{target} for global scope. The
 * subclass {@link ProjectSolmeRioServiceHandler} does the same for project scope.
 */
@Path("{service}{target: (/.*)?}")
@RequiresNoLogin(description = "All but anonymous services require a login; each service checks its permissions.")
public class SolmeRioServiceHandler {

	/** The service info of the request. */
	@Context
	private ISolmeRioServiceInfo info;

	/** The request URI. */
	@Context
	private UriInfo uriInfo;

	/** The request headers. */
	@Context
	private HttpHeaders headers;

	/** Answers GET. */
	@GET
	public Response get() throws StorageException, ServiceException {
		return handle(EHttpMethod.GET, new byte[0]);
	}

	/** Answers POST. */
	@POST
	public Response post(byte[] content) throws StorageException, ServiceException {
		return handle(EHttpMethod.POST, content);
	}

	/** Answers PUT. */
	@PUT
	public Response put(byte[] content) throws StorageException, ServiceException {
		return handle(EHttpMethod.PUT, content);
	}

	/** Answers DELETE. */
	@DELETE
	public Response delete() throws StorageException, ServiceException {
		return handle(EHttpMethod.DELETE, new byte[0]);
	}

	/** Finds the service, checks scope and login, and lets the service answer. */
	private Response handle(EHttpMethod method, byte[] content) throws StorageException, ServiceException {
		// Only the project handler's path template defines a project parameter, so it is null for
		// global requests and decides the scope below.
		String serviceId = uriInfo.getPathParameters().getFirst("service");
		String project = uriInfo.getPathParameters().getFirst("project");
		Class<? extends SolmeRioServiceBase> serviceClass = ServiceRegistry.getInstance().getService(serviceId);
		// The checks run in this order: an unknown service, a wrong scope or a missing project all
		// give 404 before login is checked, even for requests without a user.
		if (serviceClass == null) {
			throw new ServiceNotFoundException("There is no service '" + serviceId + "'.");
		}
		ESolmeRioServiceScope scope = project == null ? ESolmeRioServiceScope.GLOBAL : ESolmeRioServiceScope.PROJECT;
		if (!Arrays.asList(serviceClass.getAnnotation(ASolmeRioService.class).scopes()).contains(scope)) {
			throw new ServiceNotFoundException("The service '" + serviceId + "' is not available in " + scope + " scope.");
		}
		// A project in the path that the injected info could not resolve to an id counts as not
		// found.
		if (project != null && info.getProjectId() == null) {
			throw new ServiceNotFoundException("The project '" + project + "' does not exist.");
		}
		// A missing login is answered with a 401 response rather than an exception; services
		// marked anonymous skip this check.
		if (info.getUser() == null && !serviceClass.isAnnotationPresent(ASolmeRioAnonymousService.class)) {
			return AuthenticationRequestHandler.createUnauthorizedResponse("Login required.");
		}
		// Debug services need administrative access. This check runs after the login check, so a
		// user is present unless the service is also marked anonymous.
		if (serviceClass.getAnnotation(ASolmeRioService.class).type() == ESolmeRioServiceType.DEBUG) {
			info.getPermissions().checkAccessAdministrativeServices();
		}

		SolmeRioServiceBase service;
		try {
			// A new instance is created per request through the no-argument constructor; any
			// reflection failure becomes an InternalServiceException.
			service = serviceClass.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException
				| InvocationTargetException e) {
			throw new InternalServiceException("Could not create the service '" + serviceId + "'.", e);
		}
		// init must run before process so that the service has the request info.
		service.init(info);
		String target = uriInfo.getPathParameters().getFirst("target");
		MediaType contentType = headers.getMediaType();
		// Only one leading slash is removed, so a target of "/list/x" becomes "list/x" and a
		// missing target becomes "". The last flag is true when any acceptable type has the
		// subtype html, such as text/html; a wildcard does not count.
		HttpQuery query = new HttpQuery(method, target == null ? "" : target.replaceFirst("^/", ""),
				getParameters(content), content, contentType == null ? null : contentType.toString(),
				headers.getAcceptableMediaTypes().stream().anyMatch(type -> "html".equals(type.getSubtype())));
		HttpResult result = service.process(query);
		// Every header of the result is added after status, entity and type are set.
		Response.ResponseBuilder response = Response.status(result.getStatus()).entity(result.getContent())
				.type(result.getMimeType().getType());
		result.getHeaders().forEach(response::header);
		return response.build();
	}

	/** Returns the query parameters and, for a form body, the form parameters. */
	private Map<String, List<String>> getParameters(byte[] content) {
		// Query parameters come first; form parameters with the same name are appended after them.
		Map<String, List<String>> parameters = new HashMap<>(uriInfo.getQueryParameters());
		MediaType mediaType = headers.getMediaType();
		// isCompatible ignores parameters such as charset, so a form type that names a charset
		// still matches; other bodies add no parameters.
		if (mediaType != null && mediaType.isCompatible(MediaType.APPLICATION_FORM_URLENCODED_TYPE)) {
			for (String pair : new String(content, StandardCharsets.UTF_8).split("&")) {
				// Empty pairs, such as those from a trailing "&" or an empty body, are skipped.
				if (pair.isEmpty()) {
					continue;
				}
				// The limit of 2 keeps later "=" signs in the value: "x=y=z" gives x the value
				// "y=z", and a pair without "=" gives an empty value. URLDecoder also turns "+"
				// into a space.
				String[] parts = pair.split("=", 2);
				String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
				parameters.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), key -> new ArrayList<>())
						.add(value);
			}
		}
		return parameters;
	}
}
