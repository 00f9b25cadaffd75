/*
 * Reports, for one project, the architecture uploads whose analysis is still pending. The optional
 * "t" query parameter becomes a history access option through the inherited
 * determineHistoryOption. That option and the project storage system go to
 * ArchitectureAssessmentUtils.getUploadsInProgress, whose map from a string key to an upload type
 * is returned as the JSON body.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Service for getting information about uploaded architectures which are still
 * being analyzed.
 */
@Path("api/projects/{project}/architecture-analysis-progress")
public class ArchitectureUploadProgressService extends ApiBase {

	/**
	 * Gets pending architecture uploads.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get architecture analysis progress.", description = "Returns pending architecture uploads.", tags = "Architecture")
	public Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> getPendingArchitectureUploads(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The map is returned exactly as getUploadsInProgress builds it; this method adds no
		// filtering or ordering of its own.
		return ArchitectureAssessmentUtils.getUploadsInProgress(getProjectStorageSystem(),
				determineHistoryOption(commit));
	}
}
