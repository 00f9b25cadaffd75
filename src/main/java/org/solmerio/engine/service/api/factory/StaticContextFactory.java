/*
 * Links the server's static context to the Jersey requests. attachTo stores the static context as
 * a servlet context attribute, which filters read back with getStaticContext. get supplies the
 * per-request ISolmeRioServiceInfo from a request attribute that the authentication filter sets,
 * and ApiApplication binds it request-scoped behind a proxy.
 */
package org.solmerio.engine.service.api.factory;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.handler.IStaticServiceContext;

/**
 * Hands the server's context to the requests: the static context is kept in the servlet context,
 * and for each request this factory supplies the service info that the authentication filter
 * built, for injection with {@code @Context}.
 */
public class StaticContextFactory implements Supplier<ISolmeRioServiceInfo> {

	/** The servlet context attribute holding the static context. */
	public static final String STATIC_CONTEXT_ATTRIBUTE = IStaticServiceContext.class.getName();

	/** The request attribute holding the service info. */
	public static final String SERVICE_INFO_ATTRIBUTE = ISolmeRioServiceInfo.class.getName();

	/** The current request. */
	@Inject
	private Provider<HttpServletRequest> request;

	/** Puts the static context into the servlet context. */
	public static void attachTo(ServletContextHandler context, IStaticServiceContext staticServiceContext) {
		// Must run before the first request, or getStaticContext returns null and callers such as
		// ServiceLoggingFilter fail.
		context.setAttribute(STATIC_CONTEXT_ATTRIBUTE, staticServiceContext);
	}

	/** Returns the static context kept in the servlet context. */
	public static IStaticServiceContext getStaticContext(ServletContext servletContext) {
		// The cast relies on attachTo being the only writer of this attribute.
		return (IStaticServiceContext) servletContext.getAttribute(STATIC_CONTEXT_ATTRIBUTE);
	}

	@Override
	public ISolmeRioServiceInfo get() {
		// Reads the current request through the provider, so one factory serves all requests. The
		// result is null if the authentication filter has not stored an info object.
		return (ISolmeRioServiceInfo) request.get().getAttribute(SERVICE_INFO_ATTRIBUTE);
	}
}
