package com.melnevo.service.dashboard;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.UserResolvedDashboardTemplateDescriptor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Service for accessing to dashboard templates.
 * <p>
 * Allows editing of dashboard templates which is only possible for the owners of the template and admins.
 */
@Path("api/dashboards/templates")
public class DashboardTemplateService extends ElementListServiceBase<DashboardTemplateDescriptor> {

	/** File extension of exported and imported dashboard templates. */
	public static final String FILE_EXTENSION_TEMPLATE = ".tstemplate";

	/**
	 * Group 1 is the key with its opening quote, group 2 the value up to the first following
	 * quote, group 3 the closing quote. With "$1<PROJECT>$3", only the value is replaced, e.g.
	 * "project": "foo" becomes "project": "<PROJECT>". This is kept as a String because it is used
	 * both with replaceAll and with Pattern.compile.
	 */
	private static final String JSON_PROJECT_PATTERN = "(\"project\":\\s*\")(.*?)(\")";
	private static final String JSON_PATH_PATTERN = "(\"path\":\\s*\")(.*?)(\")";
	/**
	 * The key "Title" is matched case-sensitively and with its capital T, so a lowercase "title"
	 * key is left untouched.
	 */
	private static final Pattern JSON_TITLE_PATTERN =
			Pattern.compile("(\"Title\":\\s*\")(.*?)(\")");

	/**
	 * Retrieves a single dashboard template
	 *
	 * @param templateName Name of the dashboard template that should be retrieved
	 * @return Instance of the dashboard template
	 */
	@GET
	@Path("{templateName}")
	@RequiresNoPermission(description = "Any user may see dashboard templates.")
	@Operation(
			summary = "Get dashboard template",
			description = "Retrieves the dashboard template identified by the given name.",
			tags = "Dashboards",
			responses = {
					@ApiResponse(responseCode = "404", description = "Template with given name could not be found.")
			}
	)
	public DashboardTemplateDescriptor getDashboardTemplateDescriptor(
			@Parameter(description = "Name of the template to retrieve") @PathParam(
					"templateName") String templateName)
			throws StorageException {
		return getElementWithExistsCheck(templateName);
	}

	/**
	 * Retrieves all available dashboard templates from the server
	 *
	 * @return List containing all the available dashboard templates
	 */
	@GET
	@RequiresNoPermission(description = "Any user may see dashboard templates.")
	@Operation(
			summary = "Get all dashboard templates",
			description = "Retrieves all the dashboard templates available in the system.",
			tags = "Dashboards"
	)
	public List<DashboardTemplateDescriptor> getAllDashboardTemplates() throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = this.openGlobalIndex(DashboardTemplateIndex.class, null);

		return UserResolvedDashboardTemplateDescriptor.resolveUsers(
				dashboardTemplateIndex.getAllEntries().extractSecondList(),
				UserAliasLookup.createInstance(this.getGlobalStorageSystem()));
	}

	/**
	 * Creates a new dashboard template.
	 *
	 * @param newTemplate The new dashboard template that should be created.
	 */
	@POST
	@RequiresNoPermission(description = "Any user may create dashboard templates.")
	@Operation(
			summary = "Create dashboard template",
			description = "Creates a new dashboard template",
			tags = "Dashboards"
	)
	public void createDashboardTemplate(@RequestBody(required = true) DashboardTemplateDescriptor newTemplate)
			throws UnauthorizedException, StorageException {
		// Checks the name and ownership before anything is stored. The check also passes when no
		// template of this name exists yet, so any user may claim an unused name.
		checkPermission(newTemplate.getQualifiedName());

		createElementAndPermissions(newTemplate);
	}

	/**
	 * Updates an existing dashboard template.
	 *
	 * @param templateName Name of the dashboard template that should be changed
	 * @param newValue     New version of the dashboard template
	 */
	@PUT
	@Path("{templateName}")
	@RequiresNoPermission(description = "The user must either have a global permission to view and edit all dashboards/templates, or be the owner of the specific template.")
	@Operation(
			summary = "Update dashboard template",
			description = "Updates the given dashboard template",
			tags = "Dashboards",
			responses = {
					@ApiResponse(responseCode = "404", description = "Template with given name could not be found.")
			}
	)
	public void updateDashboardTemplate(
			@Parameter(description = "Name of the template to update") @PathParam("templateName") String templateName,
			@RequestBody(required = true) DashboardTemplateDescriptor newValue) throws StorageException {
		// Permission is checked against the stored template found by the path name, not against
		// the request body, so the owner of the existing template decides.
		DashboardTemplateDescriptor oldTemplate = this.getElementWithExistsCheck(templateName);

		checkPermission(oldTemplate.getQualifiedName());

		updateElement(oldTemplate, newValue);
	}

	/**
	 * Deletes a dashboard template from the server.
	 *
	 * @param templateName Name of the dashboard template that should be deleted
	 */
	@DELETE
	@Path("{templateName}")
	@RequiresNoPermission(description = "The user must either have a global permission to view and edit all dashboards/templates, or be the owner of the specific template.")
	@Operation(
			summary = "Delete dashboard template",
			description = "Deletes the dashboard template identified by the given name.",
			tags = "Dashboards",
			responses = {
					@ApiResponse(responseCode = "404", description = "Template with given name could not be found.")
			}
	)
	public void deleteDashboardTemplate(
			@Parameter(description = "Name of the template to delete") @PathParam("templateName") String templateName)
			throws StorageException {
		DashboardTemplateDescriptor dashboardTemplateDescriptor = getElementWithExistsCheck(templateName);

		checkPermission(dashboardTemplateDescriptor.getQualifiedName());

		deleteElement(dashboardTemplateDescriptor);
	}

	/**
	 * Performs an export of a dashboard template. Returns the template as a .tstemplate file.
	 * @param templateName Uniquely identifies a template.
	 * @return A file containing the dashboard template
	 */
	@GET
	@Path("{templateName}/export")
	@RequiresNoPermission
	@Operation(
			summary = "Get a dashboard template",
			description = "Performs an export of a dashboard template. Returns the template as a .tstemplate file.",
			tags = "Dashboards",
			responses = {
					@ApiResponse(responseCode = "404", description = "No dashboard template of given name found."),
					@ApiResponse(responseCode = "400", description = "Template name does not contain a slash (wrong format)."),
					@ApiResponse(responseCode = "200", description = "Returns a file containing the dashboard template within Melnevo Version Container.",
							content = @Content(
									mediaType = MediaType.TEXT_XML,
									schema = @Schema(implementation = MelnevoVersionContainer.class)
							)
					)
			}
	)
	@Produces(MediaType.TEXT_XML)
	public Response exportTemplate(
			@Parameter(
					description = "Contains the name of the dashboard template"
			) @PathParam("templateName") String templateName)
			throws StorageException, NotFoundException {
		// Only qualified names, which contain a slash, are exported. A plain name is rejected with
		// 400 before storage is touched.
		if (!templateName.contains("/")) {
			throw new BadRequestException("Expected qualified template name");
		}
		// The download name is the qualified name plus the extension, e.g. "a/b" becomes
		// "a/b.tstemplate".
		return ResponseUtils.getFileDownloadResponse(
				DashboardImportExportUtils.exportDashboardTemplate(templateName, getGlobalStorageSystem()),
				MediaType.TEXT_XML_TYPE, templateName + FILE_EXTENSION_TEMPLATE
		);
	}

	@Override
	protected void updateElement(DashboardTemplateDescriptor oldElement, DashboardTemplateDescriptor newElement)
			throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = this.openGlobalIndex(DashboardTemplateIndex.class, null);

		// The owner is carried over from the stored template, so an owner value sent in the
		// request body cannot change ownership.
		newElement.owner = oldElement.owner;

		ProjectIndex projectIndex = this.openGlobalIndex(ProjectIndex.class, null);
		// Placeholders are inserted before storing, so every stored descriptor has "project" and
		// "path" values replaced.
		newElement.descriptorJSON = insertProjectPlaceholders(projectIndex, newElement.descriptorJSON);

		dashboardTemplateIndex.setValue(newElement.getQualifiedName(), newElement);
	}

	@Override
	protected void createElement(DashboardTemplateDescriptor newElement) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = this.openGlobalIndex(DashboardTemplateIndex.class, null);

		// The owner is always the current user, whatever owner the request body holds.
		newElement.owner = this.getUser().getUsername();

		ProjectIndex projectIndex = this.openGlobalIndex(ProjectIndex.class, null);
		newElement.descriptorJSON = insertProjectPlaceholders(projectIndex, newElement.descriptorJSON);

		dashboardTemplateIndex.setValue(newElement.getQualifiedName(), newElement);
	}

	@Override
	protected DashboardTemplateDescriptor getElement(String templateName) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = this.openGlobalIndex(DashboardTemplateIndex.class, null);

		DashboardTemplateDescriptor template =
				dashboardTemplateIndex.getValue(templateName);
		if (template != null) {
			// Owners are resolved through the user alias lookup. A missing template yields null.
			return new UserResolvedDashboardTemplateDescriptor(template,
					UserAliasLookup.createInstance(this.getGlobalStorageSystem()));
		}

		return null;
	}

	@Override
	protected List<String> listElementNames() {
		// Names are never listed here. All entries are read directly from the index in
		// getAllDashboardTemplates.
		return Collections.emptyList();
	}

	@Override
	protected void deleteElement(DashboardTemplateDescriptor dashboardTemplateDescriptor) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = this.openGlobalIndex(DashboardTemplateIndex.class, null);

		dashboardTemplateIndex.removeValue(dashboardTemplateDescriptor.getQualifiedName());
	}

	@Override
	protected void createPermissions(DashboardTemplateDescriptor newElement) {
		// no need to create extra permissions for dashboard templates
	}

	@Override
	protected void deletePermissions(DashboardTemplateDescriptor elementToDelete) {
		// no need to un-create extra permissions for dashboard templates
	}

	/**
	 * Check that the current user has either global admin rights, or is the owner of the dashboard/template with the
	 * given name (existing or not).
	 */
	private void checkPermission(String dashboardTemplateName) throws StorageException {
		DashboardTemplateIndex dashboardTemplateIndex = this.openGlobalIndex(DashboardTemplateIndex.class, null);

		// The name is validated before the admin shortcut, so admins are also bound by the naming
		// rules.
		DashboardService.checkDashboardName(dashboardTemplateName);

		if (this.getPermissions().hasGlobalPermission(EGlobalPermission.ADMIN_DASHBOARDS)) {
			return;
		}

		DashboardTemplateDescriptor existingElement = dashboardTemplateIndex.getValue(dashboardTemplateName);
		// A missing template passes this check. Ownership is an exact, case-sensitive comparison
		// of user names.
		if (existingElement != null && !existingElement.owner.equals(this.getUser().getUsername())) {
			throw new ForbiddenException("User " + getUser() + " is not owner of template " + existingElement.name);
		}
	}

	/**
	 * Inserts a placeholder for both in the JSON description of a dashboard/template as well as into the title of
	 * widgets that contain the id/name of the source project.
	 *
	 * @param originalDashboardDescription JSON String of a dashboard/template.
	 * @return description with placeholder.
	 */
	static String insertProjectPlaceholders(ProjectIndex projectIndex, String originalDashboardDescription)
			throws StorageException {
		// Order matters: titles are processed first because that step reads the real project ids
		// from the "project" values. Replacing those values first would leave only "<PROJECT>" to
		// search for.
		String newDashboardDescription = insertProjectNameAndIdPlaceholdersInWidgetTitles(projectIndex,
				originalDashboardDescription);
		newDashboardDescription = newDashboardDescription.replaceAll(JSON_PROJECT_PATTERN, "$1<PROJECT>$3");
		// Every "path" value becomes "<PATH>", whichever project it belongs to.
		return newDashboardDescription.replaceAll(JSON_PATH_PATTERN, "$1<PATH>$3");
	}

	/**
	 * Inserts a placeholder for the current project names and current project ids into the title of
	 * every widget.
	 */
	private static String insertProjectNameAndIdPlaceholdersInWidgetTitles(ProjectIndex projectIndex,
																		   String description)
			throws StorageException {

		// A StringBuilder is used so titles can be rewritten in place while the matchers run over
		// the same text.
		StringBuilder descriptionBuilder = new StringBuilder(description);
		Matcher projectParameterMatcher = Pattern.compile(JSON_PROJECT_PATTERN).matcher(descriptionBuilder);

		// get all project IDs as this is the only information we can find in the dashboard descriptor
		Set<String> projectIds = new HashSet<>();
		// All ids are collected before any title is changed. The set handles a project used by
		// many widgets only once per title.
		while (projectParameterMatcher.find()) {
			String projectId = projectParameterMatcher.group(2);
			projectIds.add(projectId);
		}

		// iterate through all dashboard titles and look for names of all projects
		Matcher titleMatcher = JSON_TITLE_PATTERN.matcher(descriptionBuilder);
		while (titleMatcher.find()) {
			// get the project names to replace them in
			for (String projectId : projectIds) {
				// Within one title, each project id is replaced before its resolved name is.
				performPlaceholderReplacementInTitleForProject(projectIndex, descriptionBuilder, titleMatcher, projectId);
			}

		}
		return descriptionBuilder.toString();
	}

	private static void performPlaceholderReplacementInTitleForProject(ProjectIndex projectIndex,
																	   StringBuilder descriptionBuilder,
																	   Matcher titleMatcher,
																	   String projectId) throws StorageException {
		// if widget title contains project ID, replace with placeholder
		performPlaceholderReplacementOnCurrentMatch(titleMatcher, descriptionBuilder, projectId, "<PROJECT>");

		// An id that no longer resolves to a project gets only the <PROJECT> replacement and no
		// name replacement.
		ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
		if (projectInfo != null) {
			String projectName = projectInfo.getName();
			performPlaceholderReplacementOnCurrentMatch(titleMatcher, descriptionBuilder, projectName,
					"<PROJECT_NAME>");
		}
	}

	private static void performPlaceholderReplacementOnCurrentMatch(Matcher matcher,
																	StringBuilder descriptionBuilder,
																	String replacer,
																	String replacement) {
		// the replaced text is a literal project id or name, not a regular expression
		int start = matcher.start();
		descriptionBuilder.replace(start, matcher.end(),
				matcher.group().replaceAll(Pattern.quote(replacer), replacement));
		matcher.find(start);
	}

}
