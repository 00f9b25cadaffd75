/*
 * Adds a Cache-Control max-age header to a response when its resource method, or that method's
 * class, carries Cache.
 */
package org.solmerio.engine.service.api.cache;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;

import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;

/** Lets clients keep successful responses of methods marked {@link Cache} for the given time. */
public class CacheControlFilter implements ContainerResponseFilter {

	/** The called resource method. */
	@Context
	private ResourceInfo resourceInfo;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		// With no matched resource method, or for any status other than 200 (including 201 or
		// 304), no header is added.
		if (resourceInfo.getResourceMethod() == null || response.getStatus() != 200) {
			return;
		}
		// Looks up Cache on the method or its class through ServiceAnnotationUtils.
		Cache cache = ServiceAnnotationUtils.getMethodOrClassAnnotation(Cache.class, resourceInfo.getResourceMethod());
		// A Cache-Control header the method set itself is kept. Otherwise maxAge 60 gives
		// "max-age=60".
		if (cache != null && !response.getHeaders().containsKey(HttpHeaders.CACHE_CONTROL)) {
			response.getHeaders().putSingle(HttpHeaders.CACHE_CONTROL, "max-age=" + cache.maxAge());
		}
	}
}
