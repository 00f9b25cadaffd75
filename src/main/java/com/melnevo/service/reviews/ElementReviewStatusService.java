/*
 * Serves the review status of one element within the current project, addressed by the query
 * target. After a read-permission check and a non-empty target check, it returns a serialized null
 * when the project storage lacks the "element-review-uploads" index. Otherwise it looks the path
 * up in the review status index, opened with a history option taken from the query.
 */
package com.melnevo.service.reviews;

import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

/** Endpoint for reading a review status for a specific uniform path. */
@ASolmeRioService(id = "review-status", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows to retrieve the review status for a file")
public class ElementReviewStatusService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs first, so callers without read access fail before the target
		// is validated or any index is touched.
		getPermissions().checkReadCurrentProject();
		String uniformPath = query.getTarget();
		if (StringUtils.isEmpty(uniformPath)) {
			throw new BadRequestException("No uniform path provided in query");
		}
		// Without the uploads index there is no review data, so the response is a serialized null
		// rather than an error.
		if (!getServiceInfo().getProjectStorageSystem().hasIndex("element-review-uploads")) {
			return serializeObjectToHttp(null, query);
		}
		return serializeObjectToHttp(determineRating(uniformPath, query), query);
	}

	/** Determines the element review status. */
	private ElementReviewStatus determineRating(String uniformPath, HttpQuery query)
			throws StorageException, BadRequestException {
		// The history option comes from the query, so the same path may resolve to a different
		// status depending on that option.
		ElementReviewStatusIndex reviewStatusIndex = openProjectIndex(ElementReviewStatusIndex.class, determineHistoryOption(query));
		ElementReviewStatus reviewStatus = reviewStatusIndex.getValue(uniformPath);
		// A path with no stored entry gets a NONE status with a null second argument and -1, so
		// this method never returns null.
		if (reviewStatus == null) {
			return new ElementReviewStatus(ElementReviewCommit.EReviewStatus.NONE, null, -1L);
		} else {
			return reviewStatus;
		}
	}

}
