package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.findings.options.FindingSortOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Interface for routing on {@link AbapElementFindingsServiceBase} methods.
 */
public interface IAbapElementFindingsServiceApi {

	/** Returns all ABAP findings of the project. */
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	@GET
	@Produces({MediaType.TEXT_XML, MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get all ABAP findings",
			description = "Returns all findings for the given project.",
			tags = {"Findings", "SAP"},
			responses = {
					@ApiResponse(responseCode = "400", description = "One of the filter options is invalid.")
			}
	)
	FindingsWithCount getAbapFindings(@BeanParam FindingsFilterSettings filterSettings,
									  @BeanParam FindingSortOptions sortOptions,
									  @BeanParam FindingsPaginationOptions paginationOptions)
			throws ServiceException, StorageException;

	/** Returns the findings of an ABAP source object or function group. */
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	@GET
	@Produces({MediaType.TEXT_XML, MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get ABAP findings",
			description = "Returns findings for an ABAP source object, function group, or project." +
					" The element is expected in the form OBJTYPE/OBJNAME, e.g. 'PROG/ZTEST' or 'FUGR/!ABC!MY_FUNCTION_GROUP'.",
			tags = {"Findings", "SAP"},
			responses = {
					@ApiResponse(responseCode = "400", description = "One of the filter options is invalid.")
			}
	)
	@Path("{objectType}/{sourceObject}")
	FindingsWithCount getAbapFindings(@PathParam("objectType") EAbapObjectType type,
									  @PathParam("sourceObject") UniformPath sourceObject,
									  @BeanParam FindingsFilterSettings filterSettings,
									  @BeanParam FindingSortOptions sortOptions,
									  @BeanParam FindingsPaginationOptions paginationOptions)
			throws ServiceException, StorageException;
}
