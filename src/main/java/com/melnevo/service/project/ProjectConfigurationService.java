/*
 * Serves reading and editing of one project's configuration over REST. A read resolves the path
 * value as an alias unless told not to, then loads the stored configuration. An edit first checks
 * identifiers. It then compares the submitted configuration with the stored one to decide whether
 * re-analysis is needed, and optionally validates it against its analysis profile. Finally it
 * refreshes the project in place, or refreshes it and starts a re-analysis, or changes nothing.
 * Trigger-compilation and configuration errors become a 400 response whose entity carries the
 * re-analysis flag and the error message.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Project management service that can perform operations on a particular Melnevo project.
 */
@Path("api/projects/{project}/configuration")
public class ProjectConfigurationService extends ApiBase implements ProjectConfigurationServiceApi {

	/** {@inheritDoc} */
	@Override
	public ProjectConfiguration getProjectConfiguration(String projectOrAlias, boolean skipAliasResolution)
			throws StorageException {
		// The global project index is opened only for alias resolution.
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		// With skipAliasResolution set, the path value is passed on unchanged as the project id.
		if (!skipAliasResolution) {
			projectOrAlias = projectIndex.resolveAlias(projectOrAlias);
		}
		return ProjectServiceUtils.retrieveProjectConfig(projectOrAlias, getIndexLayer());
	}

	/** {@inheritDoc} */
	@Override
	public boolean editProject(ProjectConfiguration projectConfiguration, boolean reAnalyseIfRequired,
			boolean skipProjectValidation) throws StorageException, BadRequestException {

		ProjectServiceUtils.validateIdentifiers(projectConfiguration);

		ProjectCreator projectCreator = new ProjectCreator(getIndexLayer(), getServiceInfo().getSpecificationLoader(),
				Optional.of(getUser().getUsername()),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		// Declared outside the try so the catch block can report it; it stays false if the
		// comparison itself throws.
		boolean reAnalysisRequired = false;
		try {
			// The comparison runs before validation, so a 400 response still tells the client
			// whether the change would need re-analysis.
			reAnalysisRequired = projectReAnalysisRequired(projectConfiguration);

			if (!skipProjectValidation) {
				// The profile is looked up by the name in the submitted configuration, not the
				// stored one.
				AnalysisProfile analysisProfile = getIndexLayer().openAnalysisProfileIndex()
						.getValue(projectConfiguration.getAnalysisProfileName());
				projectConfiguration.validate(getIndexLayer(), getUser().getUsername(), analysisProfile);
			}

			// The validation flag is the negation of skipProjectValidation, so the creator
			// validates exactly when the check above ran.
			return getUpdateOrReAnalysisResult(projectConfiguration, projectCreator, reAnalysisRequired,
					reAnalyseIfRequired, !skipProjectValidation);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// The exception message is carried in the response entity together with the
			// re-analysis flag computed before the failure.
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
					.entity(new ValidationErrorResponseEntity(reAnalysisRequired, e.getMessage())).build());
		}
	}

	/**
	 * Refreshes the project and, if a re-analysis is required and allowed, triggers it. Returns whether a
	 * re-analysis is required.
	 */
	private boolean getUpdateOrReAnalysisResult(ProjectConfiguration projectConfiguration, ProjectCreator projectCreator,
			boolean reAnalysisRequired, boolean reAnalyzeIfRequired, boolean validateProject)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {

		// There are three outcomes. If no re-analysis is needed, the project is refreshed with the
		// last argument true. If one is needed and allowed, it is refreshed with false and
		// re-analysis is triggered. If one is needed but not allowed, nothing is stored and true
		// is returned.
		if (!reAnalysisRequired) {
			/*
			 * in case a re-analysis is not required we only simply update project
			 * configuration internally without calling deletion and creation of the
			 * project
			 */
			projectCreator.refreshProject(projectConfiguration, validateProject, true);
		} else if (reAnalyzeIfRequired) {
			projectCreator.refreshProject(projectConfiguration, validateProject, false);
			// This runs after the refresh, so the new configuration is stored before re-analysis
			// is requested for its id.
			ProjectServiceUtils.triggerReanalysis(projectConfiguration.getId(), getServiceInfo());
		}

		// The flag is returned unchanged in every branch, including the one that stored nothing.
		return reAnalysisRequired;
	}

	/** Determines if an project re-analysis is necessary. */
	private boolean projectReAnalysisRequired(ProjectConfiguration newProjectConfig)
			throws StorageException, ProjectConfigurationException {

		// get old project config
		ProjectConfiguration oldProjectConfig = ProjectServiceUtils.retrieveProjectConfig(newProjectConfig.getId(),
				getIndexLayer());

		// check if analysis profile has changed
		AnalysisProfile oldEmbeddedAnalysisProfile = oldProjectConfig.getEmbeddedProfile();
		// With an embedded profile, the old name comes from that profile; otherwise it comes from
		// the stored profile name. For example, old embedded "Java" against new "Java" passes this
		// check.
		if (oldEmbeddedAnalysisProfile == null) {
			if (!oldProjectConfig.getAnalysisProfileName().equals(newProjectConfig.getAnalysisProfileName())) {
				return true;
			}
		} else {
			if (!oldEmbeddedAnalysisProfile.getName().equals(newProjectConfig.getAnalysisProfileName())) {
				return true;
			}
		}

		// Objects.equals treats two null parents as equal and null against a set id as a change.
		if (!Objects.equals(oldProjectConfig.getParentProjectId(), newProjectConfig.getParentProjectId())) {
			return true;
		}

		// A failure reading the new connectors propagates. For the old connectors, only an error
		// whose message contains the missing-credentials text is tolerated.
		List<ConnectorDescriptorBase> newConnectors = ProjectConfiguration.retrieveConnectors(getIndexLayer(),
				getUser().getUsername(), newProjectConfig, false);

		// If the old connectors could not be read, this list stays empty. The size check then
		// demands re-analysis unless the new list is empty too.
		List<ConnectorDescriptorBase> oldConnectors = Collections.emptyList();
		try {
			oldConnectors = ProjectConfiguration.retrieveConnectors(getIndexLayer(),
					getUser().getUsername(), oldProjectConfig, false);
		} catch (ProjectConfigurationException e) {
			// missing external credentials of the old configuration are tolerated
			if (!e.getMessage().contains("External credentials not found: ")) {
				throw e;
			}
		}

		return connectorsRequireReAnalysis(newConnectors, oldConnectors);
	}

	private boolean connectorsRequireReAnalysis(List<ConnectorDescriptorBase> newConnectors,
			List<ConnectorDescriptorBase> oldConnectors) {
		// Connectors are paired by index after the size check, so a reordered list compares
		// different connectors with each other.
		if (oldConnectors.size() != newConnectors.size()) {
			return true;
		}

		for (int i = 0; i < oldConnectors.size(); i++) {
			try {
				if (ProjectServiceUtils.connectorRequiresReAnalysis(oldConnectors.get(i), newConnectors.get(i))) {
					return true;
				}
			} catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
				getLogger().warn("Exception during comparison of old and updated connector: " + e.getMessage() + "\n"
						+ Arrays.toString(e.getStackTrace()));
			}
		}

		// Reached only when the sizes match and no pair reported a change.
		return false;
	}

	/** DTO describing if a project update was unsuccessful or re-analysis required */
	@ExportToTypeScript
	public static class ValidationErrorResponseEntity {

		/**
		 * These constants are shared by the field annotations and the creator parameters, so the
		 * serialized and deserialized JSON names match.
		 */
		private static final String PARAMETER_RE_ANALYSIS_REQUIRED_PROPERTY = "parameterReAnalysisRequired";
		private static final String MESSAGE_PROPERTY = "message";

		/** True if parameter change requires analysis */
		@JsonProperty(PARAMETER_RE_ANALYSIS_REQUIRED_PROPERTY)
		private final boolean parameterReAnalysisRequired;
		/** Message describing what failed */
		@JsonProperty(MESSAGE_PROPERTY)
		private final String message;

		/**
		 * Lets Jackson build the immutable entity from the two named JSON properties.
		 */
		@JsonCreator
		public ValidationErrorResponseEntity(
				@JsonProperty(PARAMETER_RE_ANALYSIS_REQUIRED_PROPERTY) boolean parameterReAnalysisRequired,
				@JsonProperty(MESSAGE_PROPERTY) String message) {
			this.parameterReAnalysisRequired = parameterReAnalysisRequired;
			this.message = message;
		}
	}
}
