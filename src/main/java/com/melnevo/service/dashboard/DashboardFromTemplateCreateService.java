/*
 * Serves a POST endpoint that turns a stored dashboard template into a new dashboard owned by the
 * caller and returns its qualified name. The template is looked up first, and a missing one gives
 * 404 before anything else happens. Placeholders in the template JSON are then filled from the
 * project and path parameters. An existing dashboard with the same qualified name blocks creation
 * with 400 unless overwrite is set. Finally the descriptor is written through DashboardUtils into
 * both the dashboard index and the project-to-dashboards mapping index.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/**
 * Service for creating a dashboard from an existing template.
 */
@Path("api/dashboards/from-template")
public class DashboardFromTemplateCreateService extends ApiBase {

    /**
     * The result is the qualified name, sent as plain text or JSON depending on what the client
     * accepts.
     */
    @POST
    @RequiresNoPermission
    @Operation(summary = "Create dashboard from template", description = "Creates a dashboard from a template. Returns the qualified name of the created dashboard.", tags = {
            "Dashboards"}, responses = {
            @ApiResponse(responseCode = "400", description = "The dashboard already exists and the overwrite parameter is false."),
            @ApiResponse(responseCode = "404", description = "Dashboard template with provided name not found")})
    @Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON})
    public String createDashboardFromTemplate(@BeanParam DashboardFromTemplateCreateServiceQueryOptions parameters) throws StorageException {
        DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class, null);
        DashboardTemplateIndex templateIndex = openGlobalIndex(DashboardTemplateIndex.class, null);

        return importTemplate(parameters, dashboardIndex, templateIndex);
    }

    /**
     * The descriptor is fully built, including its JSON, before the existence check. Nothing is
     * stored unless that check passes or overwrite is set.
     */
    private String importTemplate(DashboardFromTemplateCreateServiceQueryOptions parameters, DashboardIndex dashboardIndex, DashboardTemplateIndex templateIndex) throws StorageException {
        String templateName = parameters.getTemplateName();
        DashboardTemplateDescriptor templateDescriptor = templateIndex.getValue(templateName);
        if (templateDescriptor == null) {
            throw new NotFoundException("No such dashboard template: " + templateName);
        }

        DashboardDescriptor descriptor = new DashboardDescriptor();
        descriptor.name = parameters.getDashboardName();
        // The caller becomes both author and owner; the template supplies none of them.
        descriptor.author = getUser().getUsername();
        descriptor.owner = getUser().getUsername();

        descriptor.comment = "Created from template '" + templateName + "'";

        setJsonString(parameters, templateDescriptor, descriptor);

        String qualifiedName = descriptor.getQualifiedName();
        // With overwrite true the check is skipped, and storeDashboardInIndexes writes under the
        // same qualified name as the existing dashboard.
        if (!parameters.isOverwrite() && dashboardIndex.getDashboard(qualifiedName) != null) {
            throw new BadRequestException(
                    "Dashboard with name " + qualifiedName + " already exists. Set the overwrite parameter to true to overwrite the existing dashboard.");
        }
        ProjectDashboardsMappingIndex projectDashboardsMappingIndex = openGlobalIndex(ProjectDashboardsMappingIndex.class, null);
        DashboardUtils.storeDashboardInIndexes(qualifiedName, descriptor, dashboardIndex, projectDashboardsMappingIndex, null);
        return qualifiedName;
    }

    /**
     * Copies the template JSON and fills in its placeholders. `<PROJECT>` becomes the id or alias
     * exactly as given, `<PROJECT_NAME>` becomes the name resolved through the global project
     * index, and `<PATH>` becomes the path or, if none was given, nothing. For example, with
     * project "p1" and path "src/", `<PROJECT>/<PATH>` becomes `p1/src/`; without a path it
     * becomes `p1/`. The order of the first two replacements does not matter, because `<PROJECT>`
     * is not a substring of `<PROJECT_NAME>`.
     */
    private void setJsonString(DashboardFromTemplateCreateServiceQueryOptions parameters, DashboardTemplateDescriptor templateDescriptor, DashboardDescriptor descriptor) throws StorageException {
        String projectIdOrAlias = parameters.getProjectIdOrAlias();
        String path = parameters.getPath();
        String projectName = openGlobalIndex(ProjectIndex.class, null).resolveProject(projectIdOrAlias).getName();
        descriptor.descriptorJSON = templateDescriptor.descriptorJSON.replace("<PROJECT>", projectIdOrAlias).replace("<PROJECT_NAME>", projectName);

        if (path != null) {
            descriptor.descriptorJSON = descriptor.descriptorJSON.replace("<PATH>", path);
        } else {
            // replaceAll treats `<PATH>` as a regular expression, but it contains no special
            // characters, so it matches the same text as replace.
            descriptor.descriptorJSON = descriptor.descriptorJSON.replaceAll("<PATH>", "");
        }
    }
}
