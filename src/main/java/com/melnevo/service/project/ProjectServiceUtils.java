package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;

import java.lang.reflect.Field;
import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Helper methods useful to implement project services. */
public class ProjectServiceUtils {

    /**
     * Validates that the project identifiers of the given project configuration are valid.
     *
     * @param projectConfiguration project configuration to check (not Null)
     * @throws BadRequestException if the project identifiers are invalid
     */
    public static void validateIdentifiers(ProjectConfiguration projectConfiguration) throws BadRequestException {
        // An empty Optional means the identifiers are valid.
        Optional<String> errorMessage = projectConfiguration.validateIdentifiers();
        if (errorMessage.isPresent()) {
            // The validation message follows a fixed prefix in the 400 response.
            throw new BadRequestException("Project could not be created. " + errorMessage.get());
        }
    }

    /**
     * Retrieves the project configuration of the given project as stored in the {@link IndexLayer} and sorts the
     * options of each connector by visibility.
     */
    public static ProjectConfiguration retrieveProjectConfig(String projectId, IndexLayer indexLayer)
            throws StorageException {
        ProjectConfiguration config = ProjectConfigurationUtils.getProjectConfiguration(projectId, indexLayer);

        // An unknown or unlicensed connector type aborts the whole call with HTTP 500, not just
        // this connector.
        for (ConnectorConfiguration conConfig : config.getConnectors()) {
            ConnectorDescriptorBase conDesc = ConfigRegistry.getInstance()
                    .createConnectorDescriptor(conConfig.getType());
            if (conDesc == null) {
                throw new InternalServerErrorException("Unknown or unlicensed connector type '" +
                        conConfig.getType() + "' used in project " + projectId);
            }
            // Options are reordered by the descriptor's visibility comparator, in place on the
            // returned configuration.
            conConfig.sortOptionMap(CollectionUtils.sort(conDesc.getOptions(),
                    ConfigOptionDescriptorBase.getByVisibilityComparator()));
        }

        return config;
    }

    /**
     * Checks whether the given connector's re-analysis behavior before the edit is different than it will be after the
     * edit. In this case, a re-analysis needs to be triggered.
     */
    public static boolean connectorRequiresReAnalysis(ConnectorDescriptorBase oldConnector, ConnectorDescriptorBase newConnector)
            throws IllegalArgumentException, IllegalAccessException, SecurityException {
        // Only fields of the new connector's class are walked; a field present only in the old
        // class never triggers reanalysis.
        Class<? extends ConnectorDescriptorBase> clazz = newConnector.getClass();
        for (Field field : ReflectionUtils.getAllFields(clazz)) {
            if (!fieldChangeRequiresReAnalysis(field)) {
                continue;
            }
            // Needed to read private fields; may throw SecurityException, which is declared.
            field.setAccessible(true);

            Object newValue = field.get(newConnector);

            Field oldField = ReflectionUtils.getField(oldConnector.getClass(), field.getName());
            // A relevant field missing from the old class counts as a change.
            if (oldField == null) {
                // field no longer exists, change requires re-analysis
                return true;
            }
            oldField.setAccessible(true);
            Object oldValue = oldField.get(oldConnector);

            // we cannot compare objects as some fields won't properly implement equals atm (e.g., Pattern)
            if (!StringUtils.safeToString(oldValue).equals(StringUtils.safeToString(newValue))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only fields annotated with ConfigExposed and marked changeRequiresReAnalysis are compared;
     * unannotated fields never force reanalysis.
     */
    private static boolean fieldChangeRequiresReAnalysis(Field field) {
        ConfigExposed annotation = field.getAnnotation(ConfigExposed.class);

        return annotation != null && annotation.changeRequiresReAnalysis();
    }

    /**
     * Triggers reanalysis for the provided projectId. First validates the {@link AnalysisProfile} and the {@link
     * ProjectConfiguration}. If that was successful triggers reanalysis.
     */
    public static void triggerReanalysis(String projectId, ISolmeRioServiceInfo serviceInfo) throws StorageException {
        // Validation runs before any state change, so an invalid profile or connector yields 400
        // and leaves the project untouched.
        try {
            SchemaAwareStorageSystem globalStorage = serviceInfo.getGlobalStorageSystem();
            ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(Optional.empty(), serviceInfo.getIndexLayer(),
                    globalStorage.openGlobalIndex(ExternalCredentialsIndex.class, null),
                    ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS);

            AnalysisProfile analysisProfile = AnalysisProfileUtils.getAnalysisProfile(serviceInfo.getIndexLayer(), projectId);

            ProjectValidationUtils.validateAnalysisProfile(serviceInfo.getSpecificationLoader(), analysisProfile, globalStorage);
            ProjectValidationUtils.validateConnectorsInProject(projectId, serviceInfo.getIndexLayer(), initializationContext);

        } catch (ProjectConfigurationException e) {
            // The response body names the project and carries the configuration error message.
            throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
                    .entity("Project " + projectId + ": " + e.getMessage())
                    .build());
        }

        ProjectIndex projectIndex = serviceInfo.getIndexLayer().openProjectIndex();
        // Looked up without alias resolution, so projectId must be the stored project ID.
        ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(projectId);
        // Note: This entry is also used to determine the reanalyzing status, if it has been set.
        projectInfo.setReanalyzing(true);
        projectIndex.setProject(projectInfo);

        // ensure that the re-analysis is not delayed by the scheduler
        ProjectSchedulingFilter.resumeProjectIfPaused(projectId, serviceInfo.getGlobalStorageSystem());

        // trigger reanalysis of the project
        JobDescriptor jobDescriptor = new JobDescriptor(projectId, ReanalyzeProjectTrigger.class, null, "User triggered re-analysis.");
        // Scheduling happens last, after the reanalyzing flag is stored and the project is
        // resumed.
        SchedulerCommunicator.scheduleExternalJob(serviceInfo.getIndexLayer(), jobDescriptor);
    }

}
