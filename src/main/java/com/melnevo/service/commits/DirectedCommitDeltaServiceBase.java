package com.melnevo.service.commits;

import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;

import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class for service that need to operate on the delta changes between two commits represented by a "source" and a
 * "target" commit descriptor parameter.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = DirectedCommitDeltaServiceBase.PARAMETER_SOURCE, description = "The source commit descriptor (can be <branch>:HEAD)", methods = EHttpMethod.GET),
		@ASolmeRioServiceParameterDoc(name = DirectedCommitDeltaServiceBase.PARAMETER_TARGET, description = "The target commit descriptor (can be <branch>:HEAD)", methods = EHttpMethod.GET),
		@ASolmeRioServiceParameterDoc(name = DirectedCommitDeltaServiceBase.PARAMETER_CACHED_MERGE_BASE_INFO_KEY, description = "Optional key of a precomputed merge-base info object. Such keys are returned by the \"merge-request-parent-info\" service. If the key is not specified or no value is stored for the given key, a new merge-base info will be computed.", methods = EHttpMethod.GET, required = false)
})
public abstract class DirectedCommitDeltaServiceBase extends SolmeRioServiceBase {

	/** The key of the source parameter */
	public static final String PARAMETER_SOURCE = "source";

	/** The key of the target parameter */
	public static final String PARAMETER_TARGET = "target";

	/** The key of the cached merge-base info parameter */
	public static final String PARAMETER_CACHED_MERGE_BASE_INFO_KEY = "merge-base-cache-key";

	/** The source commit descriptor as parsed from the parameters */
	protected CommitDescriptor sourceCommit = null;

	/** The target commit descriptor as parsed from the parameters */
	protected CommitDescriptor targetCommit = null;

	/**
	 * Optional key of a precomputed {@link MergeBaseInfo} in the merge-base cache.
	 */
	private Optional<String> cacheKey;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both parameters are checked before parsing, so a request missing either fails here and
		// processCommitDelta is never reached.
		query.requireParameter(PARAMETER_SOURCE);
		query.requireParameter(PARAMETER_TARGET);
		sourceCommit = parseCommit(query.getStringParameter(PARAMETER_SOURCE));
		targetCommit = parseCommit(query.getStringParameter(PARAMETER_TARGET));

		// An absent key becomes an empty Optional, so getMergeBaseInfo always computes the
		// merge-base in that case.
		cacheKey = Optional.ofNullable(query.getStringParameter(PARAMETER_CACHED_MERGE_BASE_INFO_KEY));

		return processCommitDelta(query, sourceCommit, targetCommit);
	}

	/**
	 * Executes the service, assuming the given source and target commit
	 * descriptors.
	 */
	protected abstract HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException, ServiceException;

	/**
	 * Retrieves the merge info from cache or computes it, if the cache didn't
	 * contain the merge-base info for this source/target pair.
	 */
	protected MergeBaseInfo getMergeBaseInfo() throws StorageException, BadRequestException {
		// Only valid after process has run: cacheKey is unset before that. If the key is given but
		// nothing is stored under it, this falls through to a fresh computation.
		if (cacheKey.isPresent()) {
			Optional<MergeBaseInfo> mergeBaseInfo = openProjectIndex(MergeBaseCacheIndex.class, null)
					.getValue(cacheKey.get());
			if (mergeBaseInfo.isPresent()) {
				return mergeBaseInfo.get();
			}
		}
		// The computed info is returned but not written to the merge-base cache here, so a later
		// call with the same key misses again.
		return computeNewMergeBaseInfo();

	}

	/**
	 * Resolve the actual merge-base of the source and target commit.
	 */
	private MergeBaseInfo computeNewMergeBaseInfo() throws StorageException, BadRequestException {
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<MergeBaseInfo> resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, commitIndex);

		// No common ancestor, for example because the analyzed history is too short, is reported
		// as a client error and not as an empty result.
		if (!resolvedMergeParentInfo.isPresent()) {
			throw new BadRequestException("Could not find a common ancestor commit for " + sourceCommit + " and "
					+ targetCommit + ". Maybe the analyzed history is too short?");
		}

		MergeBaseInfo mergeBaseInfo = resolvedMergeParentInfo.get();
		return mergeBaseInfo;
	}
}
