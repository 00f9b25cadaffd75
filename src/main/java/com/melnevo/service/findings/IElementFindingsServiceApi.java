package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.findings.options.FindingsExportRequestOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Interface for routing on {@link ElementFindingsServiceBase} methods.
 */
public interface IElementFindingsServiceApi {

	/** Description that is the same for all methods. */
	String GENERIC_DESCRIPTION = "For recursive queries, these are all findings found in the sub-tree. Filter parameters allow to only retrieve findings in a specific category and/or group. There is an upper limit for the number of returned findings.";
	/** Description text to indicate a HTTP_BAD_REQUEST */
	String BAD_REQUEST_DESCRIPTION = "One of the filter options is invalid.";

	/** Get a list of all findings from the current tracking result. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	@Operation(
			summary = "Get findings",
			description = "Gets a list of all findings. Findings can be filtered by path prefix. " + GENERIC_DESCRIPTION,
			tags = {"Findings"},
			responses = {
					@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION)
			}
	)
	List<TrackedFinding> getFindings(@BeanParam FindingsRequestOptions requestOptions)
			throws ServiceException, StorageException;

	/** Get a list of all findings specified by the findings ids in the request body. */
	@POST
	@Path("with-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	@Operation(
			summary = "Get findings with provided ids",
			description = "Gets a list of all findings with provided ids.",
			tags = {"Findings"},
			responses = {
					@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION)
			}
	)
	List<TrackedFinding> getFindingsWithIds(
			@RequestBody List<String> findingIds,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commitDescriptor)
			throws ServiceException, StorageException;

	/** Get a list of all findings and the additional information on if they are false positive or not. */
	@GET
	@Path("with-count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get findings with false positive counts",
			description = "Gets a list of all findings with additional information on . " + GENERIC_DESCRIPTION,
			tags = {"Findings"},
			responses = {
					@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION)
			}
	)
	FindingsWithCount getFindingsWithCount(@BeanParam FindingsRequestOptions requestOptions)
			throws ServiceException, StorageException;

	/** Get the export of all findings from the current tracking result. */
	@GET
	@Path("export/{format}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Export findings",
			description = "Exports findings for the element with the provided uniform path in the given format.",
			tags = {"Findings"},
			responses = {
					@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION)
			}
	)
	Response getFindingsExport(@BeanParam FindingsExportRequestOptions exportOptions)
			throws ServiceException, StorageException;
}
