/*
 * Routes requests on an old URL path to the current dashboard and template services so that older
 * clients can still export and import. Export picks the target service from the file extension in
 * the path and strips that extension before delegating. Import hands the multipart upload to the
 * dashboard service, then either redirects a browser or answers with plain text. Both methods get
 * the other services from the injected resource context, so the JAX-RS runtime creates and injects
 * them rather than this class constructing them.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.migration.MelnevoVersionContainer;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.net.URI;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * A wrapper for backwards compatibility for exporting/importing dashboards.
 */
@Hidden
@Path("dashboard-export")
public class LegacyDashboardImportExportService extends ApiBase {

	/**
	 * Injected per request and read only to decide whether the client accepts HTML.
	 */
	@Context
	private HttpHeaders headers;

	/**
	 * Supplies instances of the delegate services with their own injected context.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Performs an export of a dashboard or dashboard template. Returns the template as a .tstemplate file or a dashboard as a .tsdashboard file.
	 * The dashboard/template is returned within an XML Melnevo Version Container.
	 */
	@GET
	@RequiresNoPermission
	@Path("{dashboardOrTemplateName: .*(\\.tstemplate|\\.tsdashboard)}")
	@Operation(
			summary = "Get a dashboard or a dashboard template",
			description = "Performs an export of a dashboard or dashboard template. " +
					"Returns the template as a .tstemplate file or a dashboard as a .tsdashboard file. " +
					"The dashboard/template is returned within an XML Melnevo Version Container.",
			tags = "Dashboards",
			responses = {
					@ApiResponse(responseCode = "200", description = "Returns a file containing the dashboard template within Melnevo Version Container.", content = @Content(
							mediaType = MediaType.TEXT_XML,
							schema = @Schema(implementation = MelnevoVersionContainer.class)
					)),
					@ApiResponse(responseCode = "400", description = "Dashboard/template name does not contain a slash (wrong format)."),
					@ApiResponse(responseCode = "404", description = "No dashboard template of given name found."),
					@ApiResponse(responseCode = "404", description = "No dashboard of given name found.")
			}
	)
	@Produces(MediaType.TEXT_XML)
	public Response exportDashboards(
			@PathParam("dashboardOrTemplateName") String dashboardOrTemplateName)
			throws SolmeRioException {
		DashboardService dashboardService = resourceContext.getResource(DashboardService.class);
		DashboardTemplateService templateService = resourceContext.getResource(DashboardTemplateService.class);

		// The path template only matches names ending in one of the two extensions, so any name
		// not ending in the template extension is a dashboard.
		if (dashboardOrTemplateName.endsWith(DashboardTemplateService.FILE_EXTENSION_TEMPLATE)) {
			// For example "alice/Overview.tstemplate" becomes "alice/Overview"; the template
			// service answers with a bad request for a name without a slash.
			return templateService
					.exportTemplate(StringUtils.stripSuffix(dashboardOrTemplateName, DashboardTemplateService.FILE_EXTENSION_TEMPLATE));
		} else {
			// Strips only the dashboard suffix, and the dashboard service builds the download
			// response.
			return dashboardService.exportDashboardFile(
					StringUtils.stripSuffix(dashboardOrTemplateName, ".tsdashboard"));
		}
	}

	/**
	 * Performs an import of a dashboard or a dashboard template. Redirects to the templates overview page or the last
	 * edited dashboard. Adds the uploaded descriptor to the list of dashboards/templates. The descriptor must be packaged
	 * within an XML Melnevo Version Container.
	 */
	@POST
	@RequiresNoPermission
	@Operation(
			summary = "Post a dashboard or a dashboard template",
			description = "Performs an import of a dashboard or a dashboard template. " +
					"Redirects to the templates overview page or the last edited dashboard. " +
					"Adds the uploaded descriptor to the list of dashboards/templates. " +
					"The descriptor must be packaged within an XML Melnevo Version Container.",
			tags = "Dashboards"
	)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON })
	public Response importDashboards(@RequestBody(
			content = @Content(
					mediaType = MediaType.TEXT_XML,
					schema = @Schema(implementation = MelnevoVersionContainer.class)
			),
			required = true
	) MultiPart multiPart) throws SolmeRioException {
		DashboardService resource = resourceContext.getResource(DashboardService.class);
		// The check below tests these names for the template extension to choose the redirect
		// target.
		List<String> importedFiles = resource.importFile(multiPart);

		// Only clients that list HTML among their acceptable types get a redirect; all others
		// receive the plain success text.
		if (headers.getAcceptableMediaTypes().contains(MediaType.TEXT_HTML_TYPE)) {
			// The server's URL prefix is passed with each relative target to createRedirectUri.
			String urlPrefix = getServiceInfo().getServerConfiguration().getUrlPrefix();

			URI redirect;

			// templates take priority over dashboards
			boolean redirectToTemplates = importedFiles.stream()
					.anyMatch(fileName -> fileName.endsWith(DashboardTemplateService.FILE_EXTENSION_TEMPLATE));
			// If any imported name ends with the template extension, the templates overview wins,
			// even when dashboards were imported in the same upload.
			if (redirectToTemplates) {
				redirect = createRedirectUri("/dashboard.html#templates", urlPrefix);
			} else {
				// Otherwise the first imported dashboard is opened, with its name encoded as a
				// path segment before it goes into the fragment.
				redirect = createRedirectUri("/dashboard.html#show?id=" +
						ServiceUtils.encodePathSegment(importedFiles.get(0)), urlPrefix);
			}

			// See Other makes the browser follow the POST upload with a GET to the target page.
			return Response.seeOther(redirect).build();
		}
		return Response.ok("success", MediaType.TEXT_PLAIN).build();
	}

}
