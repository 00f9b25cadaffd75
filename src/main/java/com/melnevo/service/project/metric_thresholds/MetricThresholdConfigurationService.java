/*
 * Serves REST endpoints under api/metric-threshold-configurations that list, read, create, update
 * and delete metric threshold configurations kept in the global MetricThresholdConfigurationIndex.
 * The class extends ConfigurationServiceBase and overrides its element hooks (lookup, index
 * access, validation, key, name listing and permission set-up and tear-down); the inherited
 * create, update and delete helpers work on MetricThresholdConfiguration through these hooks.
 * Built-in configurations follow a separate read path: they are loaded from a named project's
 * storage, so reading one needs a project name, and deleting one is refused. A stored
 * configuration may name a base configuration, and a read can return it as stored or evaluated
 * against its chain of bases. Listings show only what PermissionFilterUtils lets the current user
 * see.
 */
package com.melnevo.service.project.metric_thresholds;

import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.permissions.PermissionFilterUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * The configuration name is the element key, so one name serves as the index key, the permission
 * entity id and the path parameter.
 */
@Path("api/metric-threshold-configurations")
public class MetricThresholdConfigurationService extends ConfigurationServiceBase<MetricThresholdConfiguration> {

    /** Get all metric threshold configurations which are visible by current user */
    @Operation(summary = "Get all metric threshold configurations", description = "Retrieves all available metric threshold configurations in the system.", tags = {
            "Metrics" })
    @RequiresNoPermission(description = "No permissions needed, as the service will only return metric threshold configurations visible to the current user.")
    @GET
    public List<MetricThresholdConfiguration> getAllMetricThresholdConfigurations() throws StorageException {
        // Returns only stored configurations the user may see; the built-in defaults that the
        // names endpoint can add are not part of this list.
        return PermissionFilterUtils.getVisibleMetricThresholdConfigurations(getPermissions(), getIndex());
    }

    /** Get the names of all available metric threshold configurations */
    @Operation(summary = "Get all metric threshold configuration names", description = "Retrieves the names of all available metric threshold configurations in the system.", tags = {
            "Metrics" })
    @RequiresNoPermission(description = "No permissions needed, as the service will only return the names of metric threshold configurations visible to the current user.")
    @GET
    @Path("names")
    public List<String> getAllMetricThresholdConfigurationNames(
            @Parameter(description = "Parameter whether to include default configurations.") @QueryParam("include-default-configurations") boolean includeDefaultConfigurations)
            throws StorageException {
        // Without the flag, only visible stored names are returned, through the same permission
        // filter used by the full listing.
        if (!includeDefaultConfigurations) {
            return listElementNames();
        }

        // The five fixed default names always come first, followed by the visible stored names;
        // for stored A and B the result is the five defaults, then A, B. Nothing here removes
        // duplicates, so a stored name equal to a default would appear twice.
        List<String> thresholdConfigurationNames = new ArrayList<>();
        thresholdConfigurationNames.add("Melnevo Default");
        thresholdConfigurationNames.add("Project Default");
        thresholdConfigurationNames.add("Non Code Default");
        thresholdConfigurationNames.add("Issue Default");
        thresholdConfigurationNames.add("Test Default");
        thresholdConfigurationNames.addAll(listElementNames());
        return thresholdConfigurationNames;
    }

    /**
     * Gets a metric threshold configuration. For built-in configurations the
     * projectName must be specified.
     */
    @Operation(summary = "Get metric threshold configuration", description = "Retrieves the metric threshold configuration identified by given name.", tags = {
            "Metrics" }, responses = {
                    @ApiResponse(responseCode = "404", description = "Metric threshold configuration with given name does not exist."),
                    @ApiResponse(responseCode = "400", description = "Project name parameter must be specified to load a built-in configuration."),
                    @ApiResponse(responseCode = "400", description = "Metric threshold base configuration specified but not loaded."),
                    @ApiResponse(responseCode = "400", description = "Loop detected in metric threshold configuration.") })
    @GET
    @Path("{metricThresholdConfigurationName}")
    @RequiresNoPermission(description = "Built-in metric threshold configurations require no access permissions. For the rest, view permission for the respective configuration is required.")
    public MetricThresholdConfiguration getMetricThresholdConfiguration(
            @Parameter(description = "Project name to load built-in configurations for") @QueryParam("project-name") String projectName,
            @Parameter(description = "Parameter indicating if configuration should be loaded together with default configurations.") @QueryParam("load-with-base-configurations") boolean fullyLoadConfiguration,
            @PathParam("metricThresholdConfigurationName") String metricThresholdConfigurationName)
            throws StorageException, UnauthorizedException {

        // Built-in names are handled before the index lookup and skip the VIEW check below,
        // because they are resolved from the given project's storage rather than from the global
        // index.
        if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(metricThresholdConfigurationName)) {
            return loadBuiltInThresholdConfiguration(metricThresholdConfigurationName, projectName, fullyLoadConfiguration);
        }

        // Loading comes first, so an unknown name yields a 404 before any permission is checked;
        // the VIEW check then uses the name of the loaded configuration.
        MetricThresholdConfiguration metricThresholdConfiguration = getConfigurationWithBase(metricThresholdConfigurationName, fullyLoadConfiguration);
        getPermissions().checkBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
                metricThresholdConfiguration.getName(), EBasicPermission.VIEW);

        return metricThresholdConfiguration;
    }

    /** Get all deriving metric threshold configuration names */
    @Operation(summary = "Get names of deriving metric threshold configurations", description = "Retrieves names of deriving metric threshold configurations.", tags = {
            "Metrics" })
    @Path("{metricThresholdConfigurationName}/deriving-configuration-names")
    @GET
    public List<String> getDerivingMetricThresholdConfigurationNames(
            @PathParam("metricThresholdConfigurationName") String metricThresholdConfigurationName)
            throws StorageException {
        // Scans every entry in the global index, with no visibility filtering, and matches by
        // exact string equality on the base name.
        List<String> derivingConfigurations = new ArrayList<>();
        for (Pair<String, MetricThresholdConfiguration> entry : getIndex().getAllEntries()) {
            MetricThresholdConfiguration thresholdConfiguration = entry.getSecond();
            // Only direct children are found: if C derives from B and B derives from A, asking for
            // A returns B but not C. An unknown name gives an empty list.
            if (thresholdConfiguration.hasBaseConfiguration() && metricThresholdConfigurationName
                    .equals(thresholdConfiguration.getBaseConfigurationName())) {
                derivingConfigurations.add(thresholdConfiguration.getName());
            }
        }
        return derivingConfigurations;
    }

    /** Deletes the metric threshold configuration identified by
     * metricThresholdConfigurationName. */
    @Operation(summary = "Delete metric threshold configuration", description = "Deletes the metric threshold configuration identified by the given name from the system", tags = {
            "Metrics" }, responses = {
                    @ApiResponse(responseCode = "404", description = "Metric threshold configuration identified by the given name does not exist."),
                    @ApiResponse(responseCode = "400", description = "Default metric threshold configuration cannot be removed.") })
    @DELETE
    @RequiresBasicPermission(entityPathParameter = "metricThresholdConfigurationName", permissions = EBasicPermission.DELETE, scope = EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS)
    @Path("{metricThresholdConfigurationName}")
    public void deleteExternalCredentials(
            @Parameter(description = "Name of the metric threshold configuration to delete") @PathParam("metricThresholdConfigurationName") String metricThresholdConfigurationName)
            throws UnauthorizedException, StorageException {
        // Checked before the existence lookup, so built-in names get a 400 instead of a lookup
        // failure.
        if (MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(metricThresholdConfigurationName)) {
            throw new BadRequestException("Cannot remove default metric threshold configuration!");
        }
        // The element is fetched first because deleteElementAndPermissions takes the configuration
        // object, not its name.
        MetricThresholdConfiguration metricThresholdConfiguration =
                getElementWithExistsCheck(metricThresholdConfigurationName);
        // Permission clean-up for the removed name is done by the deletePermissions override at
        // the end of this class.
        deleteElementAndPermissions(metricThresholdConfiguration);
    }

    /** Creates a given metric threshold configuration */
    @Operation(summary = "Create metric threshold configuration", description = "Creates a new metric threshold configuration.", tags = {
            "Metrics" }, responses = {
                    @ApiResponse(responseCode = "400", description = "Provided metric threshold configuration not consistent."),
                    @ApiResponse(responseCode = "400", description = "Metric threshold base configuration specified but not loaded."),
                    @ApiResponse(responseCode = "400", description = "Loop detected in metric threshold configuration."),
                    @ApiResponse(responseCode = "400", description = "Assessment specification is not set."),
                    @ApiResponse(responseCode = "400", description = "Invalid sub path for threshold with metric from source schema."),
                    @ApiResponse(responseCode = "400", description = "One of the groups contains a threshold with a non-unique display name.") })
    @POST
    @RequiresGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS)
    public void createMetricThresholdConfiguration(
            @RequestBody(required = true) MetricThresholdConfiguration newValue)
            throws UnauthorizedException, StorageException {
        // The new configuration's name becomes its key; createPermissions below makes the caller
        // its owner.
        createElementAndPermissions(newValue);
    }

    /** Updates a given metric threshold configuration */
    @Operation(summary = "Update metric threshold configuration", description = "Updates the metric threshold configuration identified by the given name with the value in the request body.", tags = {
            "Metrics" }, responses = {
                    @ApiResponse(responseCode = "404", description = "Metric threshold configuration with given name does not exist.") })
    @PUT
    @RequiresNoPermission(description = "Requires the edit permission for the respective metric threshold configuration.")
    public void updateMetricThresholdConfiguration(@RequestBody(required = true) MetricThresholdConfiguration newValue) throws StorageException {
        // The target is chosen by the name inside the request body, not by a path parameter, so a
        // body carrying a changed name is looked up as a different configuration and cannot rename
        // the stored one.
        String metricThresholdConfigurationName = newValue.getName();
        MetricThresholdConfiguration metricThresholdConfiguration = getElementWithExistsCheck(
                metricThresholdConfigurationName);

        // Both the stored value and the incoming value go to the inherited updateElement.
        updateElement(metricThresholdConfiguration, newValue);
    }

    /**
     * Returns the configuration with or without its base configuration based on
     * fullyLoadConfiguration
     */
    private MetricThresholdConfiguration getConfigurationWithBase(String thresholdConfigurationName,
            boolean fullyLoadConfiguration) throws StorageException {
        MetricThresholdConfiguration thresholdConfiguration;
        // Full loading goes through getElement, which reads the configuration together with its
        // base; otherwise the index returns it without touching any base.
        if (fullyLoadConfiguration) {
            thresholdConfiguration = getElement(thresholdConfigurationName);
        } else {
            thresholdConfiguration = getIndex().getConfigurationWithoutLoadingBaseConfiguration(thresholdConfigurationName);
        }

        // Either lookup can return null for an unknown name, and both cases become a 404 carrying
        // the requested name.
        if (thresholdConfiguration == null) {
            throw new NotFoundException(
                    "Threshold configuration with name " + thresholdConfigurationName + " could not be found.");
        }

        if (fullyLoadConfiguration) {
            try {
                // Even with the base loaded, the result is merged into a single evaluated
                // configuration; a MetricThresholdConfigurationException from that merge is
                // rethrown as InternalServerErrorException with the same message.
                return thresholdConfiguration.createEvaluatedConfigurationFromBaseConfigurations();
            } catch (MetricThresholdConfigurationException e) {
                throw new InternalServerErrorException(e.getMessage(), e);
            }
        }
        return thresholdConfiguration;
    }

    /**
     * Returns built in configurations, which are loaded from the storage of the
     * project with the given name.
     */
    private MetricThresholdConfiguration loadBuiltInThresholdConfiguration(String thresholdConfigurationName,
            String projectName, boolean fullyLoadConfiguration) throws StorageException {

        // Rejected before any storage is opened, so a missing project name costs no index access.
        if (projectName == null) {
            throw new BadRequestException("Project name must be specified to load a built-in configuration");
        }
        // The project name is resolved through the global ProjectIndex, so an alias and the real
        // name open the same project storage; the resolved name is also passed on to the loader.
        ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
        projectName = projectIndex.resolveAlias(projectName);
        SchemaAwareStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(projectName);
        // The configuration is evaluated with the current date truncated to the day and with the
        // global storage system, in addition to the project's own storage.
        return ProjectThresholdConfigurationUtils.loadThresholdConfiguration(thresholdConfigurationName,
                fullyLoadConfiguration, projectName,
                projectStorageSystem, getGlobalStorageSystem(), DateUtils.getNowWithoutTime(), true);
    }

    @Override
    protected MetricThresholdConfiguration getElement(String thresholdConfigurationName) throws StorageException {
        // Overridden so that every lookup by the base class returns the configuration with its
        // base configuration already loaded.
        return getIndex().getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);
    }

    @Override
    protected MetricThresholdConfigurationIndex getIndex() throws StorageException {
        // Opens the global index on every call; this class keeps no reference to it between calls.
        return openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
    }

    @Override
    protected void validateElement(MetricThresholdConfiguration metricThresholdConfiguration,
            SpecificationLoader specificationLoader) throws StorageException, InternalServerErrorException {
        // Validation runs against the same global index and storage system, so base configurations
        // referenced by the new value are resolved from stored configurations.
        try {
            MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(metricThresholdConfiguration,
                    specificationLoader, getIndex(), getGlobalStorageSystem());
        } catch (MetricThresholdConfigurationException e) {
            // A validation failure becomes a 400, matching the consistency, base, loop and
            // uniqueness errors documented for creation.
            throw new BadRequestException(e);
        }
    }

    @Override
    protected String getElementKey(MetricThresholdConfiguration element) {
        // The name, not any other id, keys the element, which is why permission entries below are
        // also addressed by name.
        return element.getName();
    }

    @Override
    protected List<String> listElementNames() throws StorageException {
        // Uses the same visibility filter as getAllMetricThresholdConfigurations and keeps only
        // the names, so both endpoints show the same set of stored configurations.
        return CollectionUtils.map(PermissionFilterUtils.getVisibleMetricThresholdConfigurations(getPermissions(), getIndex()), NamedConfigurableObjectBase::getName);
    }

    @Override
    protected void createPermissions(MetricThresholdConfiguration newElement) throws StorageException, UnauthorizedException {
        // The creating user becomes owner of the new name within the
        // METRIC_THRESHOLD_CONFIGURATIONS scope, which later lets that user pass the basic VIEW
        // and DELETE checks on it.
        getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, newElement.getName());
    }

    @Override
    protected void deletePermissions(MetricThresholdConfiguration deletedElement) throws StorageException, UnauthorizedException {
        // All basic role assignments for the name are removed, since permissions are keyed by name
        // and would otherwise carry over to a later configuration created with the same name.
        getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, deletedElement.getName());
    }
}
