/*
 * Supplies an ETag fragment from the full request URI and the user name.
 */
package org.solmerio.engine.service.api.cache;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** Contributes the request itself to the ETag: its path, query and user. */
public class RequestContributor implements IETagContributor {

	/** {@inheritDoc} */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, ISolmeRioServiceInfo serviceInfo) {
		return requestContext.getUriInfo().getRequestUri() + "|" + serviceInfo.getUser().getUsername();
	}
}
