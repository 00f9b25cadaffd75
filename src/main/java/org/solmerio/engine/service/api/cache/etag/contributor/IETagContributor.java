package org.solmerio.engine.service.api.cache.etag.contributor;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** Contributes a fragment to the ETag of a response; the fragment changes when the data changes. */
public interface IETagContributor {

	/** Returns the fragment for the request. */
	String generateETagFragment(ContainerRequestContext requestContext, ISolmeRioServiceInfo serviceInfo)
			throws Exception;
}
