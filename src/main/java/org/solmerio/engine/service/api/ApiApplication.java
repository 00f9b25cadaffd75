/*
 * Builds the Jersey application from the resource classes the ServiceRegistry found, plus JSON and
 * multipart support, parameter converters, the authentication, error, logging and caching
 * providers, and a per-request binding of ISolmeRioServiceInfo. The registry's scan must have run
 * before this constructor, because the resource classes are copied here once.
 */
package org.solmerio.engine.service.api;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.cache.CacheControlFilter;
import org.solmerio.engine.service.api.factory.StaticContextFactory;
import org.solmerio.engine.service.api.logging.ServiceLoggingFilter;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorParamConverterProvider;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceExceptionMapper;

/** The JAX-RS application: the services found by the {@link ServiceRegistry} and what they need. */
public class ApiApplication extends ResourceConfig {

	/** Constructor. */
	public ApiApplication() {
		// Turns off Jersey's generated WADL description.
		property(ServerProperties.WADL_FEATURE_DISABLE, true);
		// Reads the registry's copy of the resource set at construction time, so classes
		// registered later are not picked up.
		registerClasses(ServiceRegistry.getInstance().getResourceClasses());
		register(JacksonFeature.class);
		register(MultiPartFeature.class);
		register(AuthenticationRequestHandler.class);
		register(ServiceExceptionMapper.class);
		register(ServiceLoggingFilter.class);
		register(CacheControlFilter.class);
		register(ParamConverters.class);
		register(UnresolvedCommitDescriptorParamConverterProvider.class);
		// Each request resolves ISolmeRioServiceInfo through StaticContextFactory.get, which reads
		// the info that the authentication filter stored on the request.
		register(new AbstractBinder() {
			@Override
			protected void configure() {
				// A proxy, because resources are created before the authentication filter builds the info.
				bindFactory(StaticContextFactory.class).to(ISolmeRioServiceInfo.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);
			}
		});
	}
}
