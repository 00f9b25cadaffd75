package com.melnevo.service.project;

import com.melnevo.index.configuration.ReviewAnalysisConfiguration;
import com.melnevo.index.merge_request.MergeRequestIndex;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Service that can tell whether certain features are available on the given project */
@Path("api/projects/{project}/feature")
public class ProjectFeatureService extends ApiBase {

	/** Tells whether review findings are enabled for this project */
	@GET
	@Path("review-finding")
	@Operation(summary = "Availability of review findings", description = "Returns true if review findings are enabled in the project", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean isReviewFindingsEnabled() throws StorageException {
		// The answer comes from settings stored in the project's meta index.
		return ReviewAnalysisConfiguration.isCodeReviewFindingSupportEnabled(openProjectIndex(MetaIndex.class, null));
	}

	/** Tells whether merge requests are enabled for this project */
	@GET
	@Path("merge-request")
	@Operation(summary = "Availability of merge requests", description = "Returns true if merge requests are configured for the project", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public boolean isMergeRequestsEnabled() {
		// Merge requests count as enabled as soon as the project storage has this index, whatever
		// it contains.
		return getProjectStorageSystem().hasIndex(MergeRequestIndex.class);
	}
}
