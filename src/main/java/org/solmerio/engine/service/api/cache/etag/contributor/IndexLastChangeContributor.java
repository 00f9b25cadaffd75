package org.solmerio.engine.service.api.cache.etag.contributor;

import javax.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * ETag contributor which produces ETag fragments based on the last change
 * timestamps of accessed indexes.
 */
public abstract class IndexLastChangeContributor implements IETagContributor {

	/**
	 * Get last change timestamp for accessed index and add it to ETag identity
	 * fragment.
	 */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext,
			ISolmeRioServiceInfo serviceInfo) throws Exception {
		ChangeTrackingValueIndexBase<?> index = openIndex(serviceInfo,
				requestContext);
		// An index with no recorded change contributes -1, so the fragment is always a number. It
		// changes exactly when the last change timestamp changes.
		return String.valueOf(index.getLastChangeTimestamp().orElse(-1L));
	}

	/** Open the index required to determine the last change */
	protected abstract ChangeTrackingValueIndexBase<?> openIndex(
			ISolmeRioServiceInfo serviceInfo, ContainerRequestContext requestContext)
			throws Exception;

	/**
	 * Create a HistoryAccessOption based on optional branch and timestamp
	 * details.
	 */
	protected static HistoryAccessOption determineHistoryOption(
			ISolmeRioServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws StorageException {
		// Only the first value of the timestamp parameter is read. The same parameter name as the
		// endpoints is used, so the ETag reflects the same commit the endpoint serves.
		String commitString = requestContext.getUriInfo().getQueryParameters().getFirst(
				ApiBase.TIMESTAMP_PARAMETER_NAME);

		if (commitString != null) {
			return IndexUtils.createReadHistoryAccessOption(parseCommit(serviceInfo,
					commitString));
		}

		// This mirrors ApiBase.readDefaultBranchHead but works from the service info, because no
		// endpoint instance is available here.
		return readDefaultBranchHead(serviceInfo);
	}

	/**
	 * Parse unresolved commit descriptor and resolve according to {@link ApiBase#resolve(UnresolvedCommitDescriptor)}
	 */
	private static CommitDescriptor parseCommit(ISolmeRioServiceInfo serviceInfo,
			String commitString) throws StorageException {
		return UnresolvedCommitDescriptorUtils
				.parseAndResolveCommit(
						commitString,
						() -> serviceInfo
								.getProjectStorageSystem().openProjectIndex(
										CommitDescriptorIndex.class, null));
	}

	/**
	 * Determines the {@link HistoryAccessOption} for reading the head of the
	 * defaultBranch.
	 */
	private static HistoryAccessOption readDefaultBranchHead(
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		String defaultBranchName = ApiBase.getDefaultBranchName(serviceInfo
				.getProjectStorageSystem());
		// Without a default branch, the unbranched head is read.
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		}
		return HistoryAccessOption.readHeadUnbranched();
	}

}
