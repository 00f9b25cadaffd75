/*
 * Exposes REST endpoints under api/dashboards to read, list, create, update, delete, import and
 * export dashboard descriptors. Reads and writes go through two global indexes: the dashboard
 * index, keyed by a qualified name of the form owner/name, and the project-to-dashboards mapping
 * index, which the DashboardUtils store and remove helpers change together. Public endpoints check
 * the name, look up the descriptor, and then hand off to the base-class hooks overridden here
 * (createElement, updateElement, deleteElement). Those hooks check owner and access rights before
 * they touch either index. Descriptors returned to callers are wrapped per user with an alias
 * lookup built over the global storage system.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.UserResolvedDashboardDescriptor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Provides access to dashboards.
 */
@Path("api/dashboards")
public class DashboardService extends ElementListServiceBase<DashboardDescriptor> {

	/**
	 * Form field name that marks the multipart parts holding descriptors to import; importFile
	 * keeps only parts whose form-data name equals it, and the operation's documented parameter
	 * uses the same name.
	 */
	private static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboardDescriptor";

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Get dashboard */
	@Override
	@GET
	@Path("{dashboardName}")
	@RequiresNoPermission(description = "The endpoint checks whether the current user has been granted view rights for the dashboard, "
			+ "or is member of the group that has been granted view rights, or may view any of the projects this dashboard refers to. "
			+ "Additionally, a global permission to see all dashboards (incl. admin) is checked.")
	@Operation(summary = "Get dashboard", description = "Retrieves the dashboard descriptor identified by given name.", tags = {
			"Dashboards" }, responses = { @ApiResponse(responseCode = "400", description = "No qualified name separator in dashboard name provided"),
					@ApiResponse(responseCode = "404", description = "No dashboard with given name found.") })
	public UserResolvedDashboardDescriptor getElement(
			@Parameter(description = "Name of the dashboard to retrieve in the format <owner>/<name>.") @PathParam("dashboardName") String dashboardDescriptorName)
			throws StorageException {
		// Rejects a name without a slash with 400 before any index is opened, so 'alice' fails
		// while 'alice/sales' passes.
		checkDashboardName(dashboardDescriptorName);

		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
		// An unknown name yields null, which becomes 404 below; access is checked only after
		// existence is known, so a missing dashboard reports 404 rather than 403.
		DashboardDescriptor dashboard = dashboardIndex.getDashboard(dashboardDescriptorName);
		if (dashboard == null) {
			throw new NotFoundException("No dashboard with given name found.");
		}
		// READ is enough for viewing; checkDashboardAccess throws 403 unless admin dashboard
		// access or the descriptor's own rules allow it.
		DashboardServiceUtils.checkDashboardAccess(dashboard, getPermissions(), getUser(), EDashboardAccessRight.READ);
		// editDashboard also uses this returned object as the stored version it updates, so this
		// READ check runs before every edit.
		return new UserResolvedDashboardDescriptor(dashboard, getPermissions(), getUser(),
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	/** Get all dashboards */
	@GET
	@Operation(summary = "Get all dashboard descriptors", description = "Retrieves all the dashboard descriptors available in the system", tags = {
			"Dashboards" })
	@RequiresNoPermission(description = "No permissions needed, as the service will only return the dashboard descriptors visible to current user.")
	public List<UserResolvedDashboardDescriptor> getAllDashboardDescriptors(
			@Parameter(description = "If the dashboards should be retrieved for specific project only") @QueryParam("project") String project)
			throws StorageException {

		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class, null);

		// With a project, only dashboards mapped to that project are loaded; without one, all of
		// them are. Both paths drop nulls and anything the caller may not READ.
		List<DashboardDescriptor> dashboards = loadUserFilteredDashboards(project, dashboardIndex,
				projectDashboardMappingIndex);

		// Wraps each remaining descriptor for the current user, with one alias lookup shared
		// across the whole list.
		return UserResolvedDashboardDescriptor.resolveUsers(dashboards, getPermissions(), getUser(),
				UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	/** Delete dashboard */
	@DELETE
	@Path("{dashboardName}")
	@RequiresNoPermission(description = "The endpoint checks whether the current user has been granted edit rights for the dashboard, "
			+ "or is member of the group that has been granted edit rights, or may edit any of the projects this dashboard refers to. "
			+ "Additionally, a global permission to edit all dashboards (incl. admin) is checked.")
	@Operation(summary = "Remove dashboard", description = "Removes the dashboard descriptor identified by given name.", tags = {
			"Dashboards" }, responses = { @ApiResponse(responseCode = "400", description = "No qualified name separator in provided dashboard name"),
					@ApiResponse(responseCode = "404", description = "No dashboard with given name found.") })
	public void deleteDashboardDescriptor(
			@Parameter(description = "Name of the dashboard to retrieve.") @PathParam("dashboardName") String dashboardDescriptorName)
			throws StorageException {
		// The name is checked here and checked again inside deleteElement; this method only
		// settles existence (404), while the access check and index removal happen in
		// deleteElement.
		checkDashboardName(dashboardDescriptorName);
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
		DashboardDescriptor dashboard = dashboardIndex.getDashboard(dashboardDescriptorName);
		if (dashboard == null) {
			throw new NotFoundException("No dashboard with given name found.");
		}
		deleteElement(dashboard);
	}

	/** Add dashboard */
	@POST
	@RequiresNoPermission(description = "Every user may create dashboards.")
	@Operation(summary = "Create dashboard", description = "Creates a new dashboard.",
			tags = { "Dashboards" }, responses = @ApiResponse(responseCode = "400", description = "Empty dashboard owner name provided."))
	public void createDashboard(
			@RequestBody(required = true) DashboardDescriptor dashboard) throws StorageException {
		// Runs before any index is read: it sets the author to the caller, then rejects an empty
		// owner with 400 and a foreign owner with 403 unless the caller has admin dashboard
		// access.
		createElement(dashboard);

		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class, null);

		// A dashboard may already exist under the same qualified name, and posting then stores
		// over it, so READ_WRITE on the existing one is required. A new name needs no further
		// check.
		DashboardDescriptor existingDashboard = dashboardIndex.getDashboard(dashboard.getQualifiedName());
		if (existingDashboard != null) {
			DashboardServiceUtils.checkDashboardAccess(existingDashboard, getPermissions(), getUser(),
					EDashboardAccessRight.READ_WRITE);
		}

		// Hands both the new descriptor and the previous one (null when the name is new) to the
		// helper that writes the dashboard index and the project mapping index.
		DashboardUtils.storeDashboardInIndexes(dashboard.getQualifiedName(), dashboard, dashboardIndex,
				projectDashboardMappingIndex, existingDashboard);
	}

	/** Update dashboard */
	@PUT
	@Path("{dashboardName}")
	@RequiresNoPermission(description = "The endpoint checks whether the current user has been granted edit rights for the dashboard, "
			+ "or is member of the group that has been granted edit rights, or may edit any of the projects this dashboard refers to. "
			+ "Additionally, a global permission to edit all dashboards (incl. admin) is checked.")
	@Operation(summary = "Update dashboard", description = "Updates an existing dashboard.", tags = { "Dashboards" }, responses = {
			@ApiResponse(responseCode = "400", description = "Dashboard owner name inconsistent with the name provided in the path."),
			@ApiResponse(responseCode = "404", description = "No dashboard with given name found.") })
	public void editDashboard(@Parameter(description = "The name to store the updated dashboard under.", required = true) @PathParam("dashboardName") String dashboardDescriptorName,
			@RequestBody(required = true) DashboardDescriptor newValue) throws StorageException {
		// getElement checks the name, returns 404 when it is absent and requires READ.
		// updateElement then requires READ_WRITE and an unchanged owner.
		DashboardDescriptor existingDashboard = getElement(dashboardDescriptorName);
		updateElement(existingDashboard, newValue);
	}

	/** Import dashboard */
	@POST
	@RequiresNoPermission
		@PublicApi(since = EMelnevoVersion.VERSION_5_8_0)
	@Operation(summary = "Post a dashboard or a dashboard template", description = "Performs an import of a "
			+ "dashboard or a dashboard template. Redirects to the templates overview page or the last edited dashboard. Adds the " +
			"uploaded descriptor to the list of dashboards/templates. The descriptor must be packaged within an XML Melnevo Version Container.", parameters = {
					@Parameter(name = PARAM_DASHBOARD_DESCRIPTOR, description = "Dashboard/template description", content = @Content(mediaType = MediaType.TEXT_XML, schema = @Schema(implementation = MelnevoVersionContainer.class))) }, tags = {
							"Dashboards" }, responses = @ApiResponse(responseCode = "404", description = "No descriptor data given.") )
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public List<String> importFile(
			@RequestBody(content = @Content(mediaType = MediaType.TEXT_XML, schema = @Schema(implementation = MelnevoVersionContainer.class)),
					required = true) MultiPart multiPart)
			throws StorageException {
		// Keeps only parts whose form-data field name equals PARAM_DASHBOARD_DESCRIPTOR; parts
		// under other field names are dropped without error.
		List<BodyPart> dashboardDescriptors = CollectionUtils.filter(multiPart.getBodyParts(),
				part -> ((FormDataContentDisposition) part.getContentDisposition()).getName()
						.equals(PARAM_DASHBOARD_DESCRIPTOR));
		// No matching part means there is nothing to import, reported as 404 as the operation
		// declares.
		if (dashboardDescriptors.isEmpty()) {
			throw new NotFoundException("No descriptor data given");
		}

		// Parsing and storing of every kept part is left to the import helper with the current
		// service context; its list of strings is returned unchanged.
		return DashboardImportExportUtils.importFiles(dashboardDescriptors, getServiceInfo());
	}

	/** Export dashboard file */
	@GET
	@Path("{dashboardName}/export")
	@RequiresNoPermission(description = "The endpoint checks whether the current user has been granted access to the dashboard, "
			+ "or is member of the group that has been granted access, or may view any of the projects this dashboard refers to. "
			+ "Additionally, a global permission to see all dashboards (incl. admin) is checked.")
	@Operation(summary = "Get a dashboard file", description =
			"Performs an export of a dashboard. Returns the descriptor of the dashboard as a .tsdashboard file. The dashboard must " +
			"be submitted within an XML Melnevo Version Container.", tags = {
					"Dashboards" }, responses = { @ApiResponse(responseCode = "404", description = "No dashboard template of given name found."),
							@ApiResponse(responseCode = "400", description = "Dashboard name does not contain a slash (wrong format)."),
							@ApiResponse(responseCode = "200", description = "Returns a file containing the dashboard " +
								"within Melnevo Version Container."
								, content = @Content(mediaType = MediaType.TEXT_XML, schema = @Schema(implementation = MelnevoVersionContainer.class)))})
	@Produces({ MediaType.TEXT_XML })
	public Response exportDashboardFile(
			@Parameter(description = "Contains the name of the dashboard") @PathParam("dashboardName") String dashboardName) throws SolmeRioException {
		// Same slash rule as checkDashboardName, but with its own message. The download file name
		// is the qualified name plus '.tsdashboard', so 'alice/sales' becomes
		// 'alice/sales.tsdashboard'.
		if (dashboardName.contains("/") == false) {
			throw new BadRequestException("Expected qualified dashboard name");
		}
		return ResponseUtils.getFileDownloadResponse(
				DashboardImportExportUtils.exportDashboard(dashboardName, getServiceInfo()), MediaType.TEXT_XML_TYPE,
				dashboardName + ".tsdashboard");
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(DashboardDescriptor newElement) {
		// The author is always overwritten with the calling user, whatever the request body holds.
		newElement.author = getUser().getUsername();

		// Checked first so the ownership comparison below never runs on an empty owner.
		if (StringUtils.isEmpty(newElement.owner)) {
			throw new BadRequestException("Dashboard owner can't be empty.");
		}

		// Users may create only dashboards they own. For example, user bob may post owner 'bob',
		// but owner 'alice' only with admin dashboard access; otherwise 403.
		if (!newElement.owner.equals(getUser().getUsername()) && !getPermissions().hasAdminDashboardAccess()) {
			throw new ForbiddenException("User " + getUser().getUsername()
					+ " may not create dashboards owned by " + newElement.owner + ".");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(DashboardDescriptor existingDashboard, DashboardDescriptor newDashboard)
			throws StorageException {
		// Rights are judged on the stored descriptor, not on the incoming one, so what the body
		// says about sharing cannot grant the right to edit.
		DashboardServiceUtils.checkDashboardAccess(existingDashboard, getPermissions(), getUser(),
				EDashboardAccessRight.READ_WRITE);
		// As on create, the author becomes the caller.
		newDashboard.author = getUser().getUsername();
		// The owner is part of the qualified name, and the update keeps the stored qualified name,
		// so the new owner must equal the old one or the request fails with 400.
		String qualifiedName = existingDashboard.getQualifiedName();
		if (existingDashboard.owner.equals(newDashboard.owner) == false) {
			throw new BadRequestException("Owner name " + newDashboard.owner
					+ " of dashboard inconsistent with name in the path " + qualifiedName + ".");
		}

		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class, null);

		// Writes the new value under the existing qualified name and passes the old descriptor
		// alongside it.
		DashboardUtils.storeDashboardInIndexes(qualifiedName, newDashboard, dashboardIndex,
				projectDashboardMappingIndex, existingDashboard);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> listElementNames() {
		// Returns no names; dashboards are listed through getAllDashboardDescriptors and the
		// indexes instead.
		return Collections.emptyList();
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(DashboardDescriptor newElement) {
		// nothing to do
	}

	/** {@inheritDoc} */
	@Override
	protected void deletePermissions(DashboardDescriptor deletedElement) {
		// nothing to do
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(DashboardDescriptor dashboard) throws StorageException {
		// The name comes from the descriptor and is checked before access rights, so a descriptor
		// without a slash in its qualified name fails with 400 first.
		String qualifiedDashboardName = dashboard.getQualifiedName();
		checkDashboardName(qualifiedDashboardName);
		// Removal needs READ_WRITE; on 403 neither index is opened or changed.
		DashboardServiceUtils.checkDashboardAccess(dashboard, getPermissions(), getUser(),
				EDashboardAccessRight.READ_WRITE);

		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
		ProjectDashboardsMappingIndex projectDashboardMappingIndex = openGlobalIndex(
				ProjectDashboardsMappingIndex.class, null);
		// Drops the qualified name from both the dashboard index and the project mapping index in
		// one helper call.
		DashboardUtils.removeDashboardFromIndexes(qualifiedDashboardName, dashboardIndex,
				projectDashboardMappingIndex);
	}

	/**
	 * Loads candidate dashboards, then filters the same list in place, so the caller receives only
	 * non-null dashboards the user may READ.
	 */
	private List<DashboardDescriptor> loadUserFilteredDashboards(String project, DashboardIndex dashboardIndex,
			ProjectDashboardsMappingIndex projectDashboardMappingIndex) throws StorageException {
		List<DashboardDescriptor> dashboards;
		if (project != null) {
			// The names come from the project mapping and are then resolved through the dashboard
			// index.
			Set<String> relevantDashboardNames = projectDashboardMappingIndex.getDashboardsForProject(project);
			dashboards = dashboardIndex.getDashboards(relevantDashboardNames);
		} else {
			// Without a project, every dashboard is taken from the second list of the pair the
			// index returns.
			dashboards = dashboardIndex.getAllDashboards().extractSecondList();
		}

		// Remove all null entries (e.g. an incorrect reference from
		// ProjectDashboardsMappingIndex to a non-existent dashboard) and restrict
		// access
		dashboards.removeIf(Objects::isNull);
		// Filtering is done on the list the index returned, which must therefore allow removal.
		dashboards.removeIf(dashboard -> {
			try {
				return !DashboardServiceUtils.mayAccessDashboard(dashboard, getPermissions(), getUser(),
						EDashboardAccessRight.READ);
			} catch (StorageException e) {
				LOGGER.error("Error trying to check access rights for dashboard " + dashboard.getQualifiedName(), e);
				// A failing access check is logged and that dashboard is hidden, so one error does
				// not abort the whole listing.
				return true;
			}
		});
		return dashboards;
	}

	/** Check if a dashboard name is correctly formatted else throw an Exception */
	public static void checkDashboardName(String elementName) throws AssertionError {
		// Any name holding at least one slash passes, e.g. 'a/b' or even '/x'; the name must be
		// non-null because contains is called on it.
		if (elementName.contains("/") == false) {
			throw new BadRequestException("Expecting qualified name separator in dashboard name '" + elementName + "'");
		}
	}
}
