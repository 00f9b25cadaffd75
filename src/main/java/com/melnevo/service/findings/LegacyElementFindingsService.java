/*
 * Answers legacy findings queries for the whole project or for any uniform path below it. The
 * route without a path delegates to the path route with the code root, so both share one
 * implementation. That implementation gathers and filters findings through the inherited
 * retrieveFindingsAndApplyFilters and shapes the reply with applyLegacyType.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.findings.options.LegacyFindingsRequestOptions;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Gets findings for a given element. */
@Path("p/{project}/findings")
@Hidden
public class LegacyElementFindingsService extends ElementFindingsServiceBase {

	/** Returns all findings for the given project. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	@Operation(summary = "Get all findings")
	public Response getFindings(@BeanParam LegacyFindingsRequestOptions requestOptions)
			throws ServiceException, StorageException {
		// Whether this covers the whole tree depends on the recursive flag in the request options;
		// the ABAP service's root route, by contrast, forces recursion.
		return getFindings(UniformPath.codeRoot(), requestOptions);
	}

	/** Returns findings for the given path. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{uniformPath : .*}")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	@Operation(summary = "Get findings")
	public Response getFindings(@PathParam("uniformPath") UniformPath uniformPath, @BeanParam LegacyFindingsRequestOptions requestOptions)
			throws ServiceException, StorageException {

		// The {uniformPath : .*} pattern lets the path span slashes, so a request such as
		// findings/src/main/Foo.java binds src/main/Foo.java as one UniformPath.
		FindingsWithCount findingsWithCount = super.retrieveFindingsAndApplyFilters(uniformPath, requestOptions.isRecursive(),
				requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions(),
				requestOptions.getPaginationOptions(), requestOptions.isPretty());

		// The legacy conversion renders the findings and their count in the client's requested
		// format.
		return applyLegacyType(findingsWithCount, requestOptions.getResponseFormat());
	}

}
