/*
 * Resolves the merge base of a source and target commit and returns it to the client as a
 * MergeRequestParentInfoTransport. MergeBaseResolver computes the merge info from the commit
 * descriptor index. When the info is found, it is stored in MergeBaseCacheIndex and the returned
 * storage key is sent with the response. If the onlyMergeBase parameter is set, only the
 * merge-base commit and the key are filled; otherwise the full merge info is included too. If no
 * common ancestor is found, or resolution throws IllegalArgumentException, only errorMessage is
 * set and the other fields stay null.
 */
package com.melnevo.service.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.merge_request.MergeBaseInfo;
import com.melnevo.index.merge_request.MergeBaseResolver;
import com.melnevo.service.commits.DirectedCommitDeltaServiceBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A service that returns information on the parent commits for a merge request (merge-base, source-only ancestors). */
@ASolmeRioService(id = "merge-request-parent-info", type = ESolmeRioServiceType.WEB_UI, scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which returns information on the parent commits for a merge request (merge-base, source-only ancestors).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MergeRequestParentInfoTransport", description = "Returns a MergeRequestParentInfoTransport object containing the merge information or error messages.")
@ASolmeRioServiceParameterDoc(name = "onlyMergeBase", description = "Whether only the merge-base field in the MergeRequestParentInfoTransport should be filled.", methods = { EHttpMethod.GET })
public class MergeRequestParentInfoService extends DirectedCommitDeltaServiceBase {

	/** Object used for serializing the full information to the client. */
	@ExportToTypeScript
	public static class MergeRequestParentInfoTransport {

		/** The merge-base commit of source and target. */
		@JsonProperty
		public CommitDescriptor mergeBase;

		/** All information gathered concerning the merge request. */
		@JsonProperty
		public MergeBaseInfo fullMergeParentInfo;

		/** Error message, if the information could not be computed. */
		@JsonProperty
		public String errorMessage;

		/** The key which can be used to insert/retrieve all information. */
		@JsonProperty
		public String cacheStorageKey;

		/** Constructor sets all fields. */
		public MergeRequestParentInfoTransport(CommitDescriptor mergeBase, MergeBaseInfo fullMergeParentInfo,
				String errorMessage, String cacheStorageKey) {
			// Any argument may be null; processCommitDelta passes null for the fields that do not
			// apply to the case it builds.
			this.mergeBase = mergeBase;
			this.fullMergeParentInfo = fullMergeParentInfo;
			this.errorMessage = errorMessage;
			this.cacheStorageKey = cacheStorageKey;
		}
	}

	/** {@link String} query parameter for {@value #ONLY_MERGE_BASE} . */
	static final String ONLY_MERGE_BASE = "onlyMergeBase";

	// Only StorageException is declared. Resolution problems reported as IllegalArgumentException
	// are turned into an error field in the response instead.
	@Override
	protected HttpResult processCommitDelta(HttpQuery query, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException {
		try {
			// An empty Optional means no common ancestor was found, which leads to the error
			// branch below.
			Optional<MergeBaseInfo> mergeParentInfo =
					MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, openCommitDescriptorIndex());
			// The null start value is overwritten on every branch before serialization.
			MergeRequestParentInfoTransport transportObject = null;
			// The flag is checked first. If it is set but no info was found, both conditions fail
			// and the error branch runs. For example, onlyMergeBase=true with no common ancestor
			// returns only an errorMessage.
			if (query.getBooleanParameter(ONLY_MERGE_BASE) && mergeParentInfo.isPresent()) {
				// The full info is cached even when only the merge base is returned, so the key
				// can later retrieve everything.
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null)
						.insertMergeParentInfoFor(mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject =
						new MergeRequestParentInfoTransport(mergeParentInfo.get().getMergeBase(), null, null, storageKey);
			} else if (mergeParentInfo.isPresent()) {
				// This branch caches the info the same way as the branch above, then also sends
				// the full info inline.
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null)
						.insertMergeParentInfoFor(mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject =
						new MergeRequestParentInfoTransport(mergeParentInfo.get().getMergeBase(), mergeParentInfo.get(),
								null, storageKey);
			} else {
				// No storage key is set here because nothing was inserted into the cache.
				transportObject = new MergeRequestParentInfoTransport(null, null,
						"Could not find a common ancestor commit for " + sourceCommit + " and " + targetCommit
								+ ". Maybe the analyzed history is too short?",
						null);
			}
			// Serialized with the inherited helper, which also receives the query.
			return serializeObjectToHttp(transportObject, query);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from any call in the try block is answered with a normal
			// serialized object whose errorMessage is the exception message.
			return serializeObjectToHttp(new MergeRequestParentInfoTransport(null, null, e.getMessage(), null), query);
		}
	}
}
