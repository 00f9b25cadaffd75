/*
 * Serves the legacy ABAP findings routes, either for the whole project or for one ABAP object
 * addressed as object type plus name. The route without a path reads findings itself through the
 * inherited retrieveFindingsAndApplyFilters, starting at the code root. The object route gets an
 * AbapElementFindingsService from the injected ResourceContext and delegates to it. Both routes
 * end in applyLegacyType, so the legacy response shape and format selection are decided in one
 * place.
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
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the ABAP findings for an object or subtree. Forwards to
 * {@link AbapElementFindingsService}.
 */
@Path("p/{project}/abap-findings")
@Hidden
public class LegacyAbapElementFindingsService extends ElementFindingsServiceBase {

	/** Injected by JAX-RS */
	@SuppressWarnings("unused")
	@Context
	private ResourceContext resourceContext;

	/** Retrieves ABAP findings */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all ABAP findings",
			description = "Returns all findings for the given project.")
	@Produces({MediaType.TEXT_XML, MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response getAbapFindings(@BeanParam LegacyFindingsRequestOptions requestOptions)
			throws ServiceException, StorageException {

		// Starting at the code root with recursion forced to true covers every finding in the
		// project, whatever the request says about recursion; filters, sorting, paging and the
		// pretty flag all come from the bean-bound options.
		FindingsWithCount findingsWithCount = super.retrieveFindingsAndApplyFilters(UniformPath.codeRoot(), true,
				requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions(),
				requestOptions.getPaginationOptions(), requestOptions.isPretty());

		// The response format requested by the client decides how the findings and their count are
		// rendered.
		return applyLegacyType(findingsWithCount, requestOptions.getResponseFormat());
	}

	/** Retrieves ABAP findings */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{objectType}/{sourceObject : .*}")
	@Operation(summary = "Get ABAP findings",
			description = "Returns findings for an ABAP source object, function group, " +
					      "or project. The element is expected in the form OBJTYPE/OBJNAME, e.g. " +
					      "'PROG/ZTEST' or 'FUGR/!ABC!MY_FUNCTION_GROUP'.")
	@Produces({MediaType.TEXT_XML, MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response getAbapFindings(@PathParam("objectType") EAbapObjectType objectType,
									@PathParam("sourceObject") UniformPath sourceObject,
									@BeanParam LegacyFindingsRequestOptions requestOptions)
			throws ServiceException, StorageException {

		// The delegate comes from the ResourceContext rather than from a constructor, so JAX-RS
		// initializes it with its injected context just like a directly requested resource.
		AbapElementFindingsService resource = resourceContext.getResource(AbapElementFindingsService.class);

		// Unlike the root route, this path passes no pretty flag to the delegate, only filters,
		// sorting and paging.
		FindingsWithCount abapFindings = resource.getAbapFindings(objectType, sourceObject,
				requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions(), requestOptions.getPaginationOptions());

		// The delegate's result goes through the same legacy conversion as the root route.
		return applyLegacyType(abapFindings, requestOptions.getResponseFormat());
	}

}
