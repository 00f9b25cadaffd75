package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Interface for routing on {@link FindingsServiceBase} methods.
 */
public interface IFindingsServiceApi {

	/** Get the details of a finding by its id. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get finding",
			description = "Retrieves a finding by its ID.",
			tags = "Findings"
	)
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	TrackedFinding getFinding(@PathParam("id") String id, @QueryParam("t") @Parameter(
			description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commitDescriptor)
			throws ServiceException, StorageException;

	/** Get the details of a finding and its diff information by its id. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get finding with diff information",
			description = "Retrieves a finding by its ID with additional information on when and where the finding" +
					" was introduced or removed.",
			tags = "Findings"
	)
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@Path("with-diff-info")
	FindingsIntroductionRemovalServiceBase.TrackedFindingWithDiffInfo getFindingWithDiffInfo(
			@PathParam("id") String id, @QueryParam("t") @Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commitDescriptor)
			throws ServiceException, StorageException;

	/** Get all findings similar to a specific finding. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get sibling findings",
			description = "Returns all sibling findings of the given finding. Only searches for siblings in the same" +
					" findings partition. The finding with the given finding id is not included in the list.",
			tags = "Findings"
	)
	@Path("siblings")
	List<TrackedFinding> getFindingSiblings(@PathParam("id") String id, @QueryParam("t")
	UnresolvedCommitDescriptor commitDescriptor)
			throws StorageException;
}
