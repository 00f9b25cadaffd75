/*
 * Serves as an ETag contributor that reports when the finding blacklist index last changed, so
 * cached findings responses change once the blacklist is edited.
 */
package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** E-Tag contributor retrieving the timestamp the {@link FindingBlacklistIndex} was last changed. */
public class FindingBlacklistIndexLastChangeContributor
		extends IndexLastChangeContributor {
	/**
	 * The index is opened at the history option derived from the request, so the change time
	 * belongs to the requested branch or commit.
	 */
	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(ISolmeRioServiceInfo service, ContainerRequestContext request)
			throws Exception {
		return service.getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
				determineHistoryOption(service, request));
	}

}
