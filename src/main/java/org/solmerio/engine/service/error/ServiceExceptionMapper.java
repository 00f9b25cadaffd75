/*
 * Maps any exception thrown while answering into a response in two steps. createTextResponse picks
 * the status and a plain-text message. toResponse then swaps the body for a gray SVG badge when
 * the matched resource method is marked Badge and the body is text. Only failures with status 500
 * or above are written to the server log.
 */
package org.solmerio.engine.service.error;

import java.lang.reflect.Method;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.badge.BadgeCreatorBase;

/**
 * Answers exceptions: a {@link ServiceException} with its status code, a JAX-RS exception with
 * its response, anything else with 500. The message is the plain text body, or a gray badge with it for the
 * methods marked {@link Badge}.
 */
public class ServiceExceptionMapper implements ExceptionMapper<Exception> {

	/** The server log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The matched resource. */
	@Context
	private ResourceInfo resourceInfo;

	@Override
	public Response toResponse(Exception exception) {
		Response response = createTextResponse(exception);
		Method method = resourceInfo.getResourceMethod();
		// No resource method is known when the request matched none, so the plain response is
		// kept; a JAX-RS response with a non-text entity is also left as it is.
		if (method == null || !method.isAnnotationPresent(Badge.class) || !(response.getEntity() instanceof String)) {
			return response;
		}
		// The text response's status and headers are kept; only the type and body become the
		// badge.
		return Response.fromResponse(response).type("image/svg+xml")
				.entity(BadgeCreatorBase.createGrayBadge((String) response.getEntity())).build();
	}

	/** Returns the answer with the message as plain text. */
	private static Response createTextResponse(Exception exception) {
		if (exception instanceof WebApplicationException) {
			Response response = ((WebApplicationException) exception).getResponse();
			// A JAX-RS exception keeps its own response and status; its message is added as text
			// only when that response has no body.
			if (response.hasEntity() || exception.getMessage() == null) {
				return response;
			}
			return Response.fromResponse(response).type(MediaType.TEXT_PLAIN_TYPE).entity(exception.getMessage())
					.build();
		}
		int status = 500;
		if (exception instanceof ServiceException) {
			status = ((ServiceException) exception).getStatusCode();
		}
		// A 404 from a ServiceException is not logged, while a 500 from any other exception is.
		if (status >= 500) {
			LOGGER.error("Request failed: " + exception.getMessage(), exception);
		}
		// A null message falls back to the exception's simple class name, e.g.
		// "NullPointerException".
		String message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
		return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE).entity(message).build();
	}
}
