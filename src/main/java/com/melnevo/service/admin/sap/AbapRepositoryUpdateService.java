package com.melnevo.service.admin.sap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.repository.sap.abapsystem.AbapIncrementalSynchronizeTrigger;
import com.melnevo.index.sap.SapSystemUpdate;
import com.melnevo.index.sap.SapSystemUpdateIndex;
import com.melnevo.service.project.ProjectServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Triggers incremental synchronization of SAP ABAP repositories.
 */
@Path("api/sap-sysid-projects/{sysid}")
public class AbapRepositoryUpdateService extends ApiBase {

	/**
	 * Captures the text between "/sap.abap.system/" and the nearest following "/git". For example,
	 * "x/sap.abap.system/ABC/git" yields "ABC". The greedy prefix makes the last
	 * "/sap.abap.system/" occurrence win.
	 */
	private static final Pattern CONFIGURATION_ID_PATTERN =
			Pattern.compile("^.*/sap.abap.system/(.*?)/git");

	/** Update API */
	@POST
	@Path("/update")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Synchronize ABAP projects",
			description = "Incrementally synchronizes all ABAP projects with the given "
					+ "sap system id configured.",
			tags = "Project",
			responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
					responseCode = "500", description = "SAP system id is not configured."))
	@RequiresNoPermission
	public String updateAbapProjects(
			@Parameter(description = "The id of the SAP Netweaver system, which shall be configured under " +
					"`Project Options`.")
			@PathParam("sysid") String sapSystemId) throws StorageException {

		// Get related projects
		List<String> projectIds = getProjectsWithSapSystemId(sapSystemId);

		// Abort: No projects with sysid
		if (projectIds.isEmpty()) {
			throw new SapSystemIdNotFoundException(sapSystemId);
		}

		// Obtain the configuration id of the projects' ABAP connections
		String configurationId = getConfigurationId(sapSystemId);

		SapSystemUpdateIndex sapSystemUpdateIndex = openGlobalIndex(SapSystemUpdateIndex.class, null);
		// An update that already exists for the configuration is reused. Repeated requests get the
		// same id and do not schedule another trigger.
		Optional<String> updateId = sapSystemUpdateIndex.getUpdateId(configurationId);

		// The state is set to initiated before the trigger is scheduled, so a status poll issued
		// right after sees INITIATED.
		if (!updateId.isPresent()) {

			// Generate new update id
			updateId = Optional.of(SapSystemUpdateIndex.generateUpdateId());

			// Set state to initiated
			sapSystemUpdateIndex.setStateToInitiated(configurationId, updateId.get());

			// Schedule the trigger
			scheduleAbapUpdateTrigger(configurationId);
		}

		return updateId.get();
	}

	/** Update Status API */
	@GET
	@Path("/is-updating/{updateid}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Checks if any relevant ABAP project is updating",
			description = "Checks if any ABAP project with a configured SAP system "
					+ "id relative to the given update id (to allow multiple "
					+ "update requests) is currently updating.",
			tags = "Project",
			responses = @io.swagger.v3.oas.annotations.responses.ApiResponse(
					responseCode = "500", description = "SAP system id is not configured."))
	@RequiresNoPermission
	public boolean areAbapProjectsUpdating(
			@Parameter(description = "SAP system id.") @PathParam("sysid") String sapSystemId,
			@Parameter(description = "Update UUID.") @PathParam("updateid") String updateId)
			throws StorageException {

		SapSystemUpdateIndex sapSystemUpdateIndex = openGlobalIndex(SapSystemUpdateIndex.class, null);

		String configurationId = getConfigurationId(sapSystemId);
		SapSystemUpdate sapSystemUpdate = getUpdateState(configurationId, updateId, sapSystemUpdateIndex);

		// INITIATED and UPDATING may report "updating", while DONE and CANCELED never do.
		switch (sapSystemUpdate.getState()) {
		case INITIATED:
			return true;
		case UPDATING:
			// Return true if any project has not processed the commit yet.
			for (String projectId : getProjectsWithSapSystemId(sapSystemId)) {
				// Without a commit time, no project blocks, and the update is moved to DONE.
				Optional<Instant> commitTime = sapSystemUpdate.getCommitTime();
				if (commitTime.isPresent() && !isCommitProcessed(projectId, commitTime.get().toEpochMilli())) {
					return true;
				}
			}
			// Return false and go into done if all projects processed the commit.
			sapSystemUpdateIndex.setStateToDone(configurationId, updateId);
			return false;
		case DONE:
		case CANCELED:
			return false;
		default:
			// The return only satisfies the compiler after the assertion.
			CCSMAssert.fail("No valid update state.");
			return false;
		}

	}

	/**
	 * Obtains the {@link SapSystemUpdate#configurationId} by going through all projects with the given
	 * {@link SapSystemUpdate#sapSystemId} and returning the unique configuration id of their ABAP connection.
	 */
	private String getConfigurationId(String sapSystemId) throws StorageException {
		// Zero matching projects are reported as an unconfigured SAP system id.
		List<String> projectIds = getProjectsWithSapSystemId(sapSystemId);
		if (projectIds.isEmpty()) {
			throw new SapSystemIdNotFoundException(sapSystemId);
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);
		Set<String> configurationIds = new HashSet<>();
		for (String projectId : projectIds) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			// Unresolvable projects and projects being deleted do not contribute a configuration
			// id.
			if (projectInfo != null && !projectInfo.isDeleting()) {
				ProjectConfiguration projectConfig =
						ProjectServiceUtils.retrieveProjectConfig(projectInfo.getId(), getIndexLayer());
				for (ConnectorConfiguration connector : projectConfig.getConnectors()) {
					Optional<String> configurationId = getConfigurationId(connector, externalCredentialsIndex);
					// The set removes duplicates, so many projects sharing one ABAP connection
					// count once.
					configurationId.ifPresent(configurationIds::add);
				}
			}
		}

		// Both zero and several distinct configuration ids are rejected, because an update is
		// keyed by a single configuration id.
		if (configurationIds.size() != 1) {
			throw new InternalServerErrorException(
					"There must be exactly one SAP ABAP Connection for all projects with a configured SAP system id.");
		}

		return configurationIds.iterator().next();
	}

	private static Optional<String> getConfigurationId(ConnectorConfiguration connectorConfiguration,
													   ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException {
		// Check if the connection is the ABAP connection, which is a Git connection.
		if (!connectorConfiguration.getType().equals(ERepositoryConnector.GIT.getReadableName())) {
			return Optional.empty();
		}

		// Get the branch/url part from the external credentials.
		String accountIdentifier = connectorConfiguration.getOptionValue("Account");
		Optional<ExternalCredentials> externalCredentials =
				Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountIdentifier));
		// A Git connector whose account has no stored credentials is an error rather than being
		// skipped.
		if (!externalCredentials.isPresent()) {
			throw new InternalServerErrorException("No external credentials " + accountIdentifier + " found.");
		}

		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");

		// The id is searched in the credential URI followed by the connector's path suffix.
		Matcher matcher = CONFIGURATION_ID_PATTERN.matcher(externalCredentials.get().uri + pathSuffix);
		if (matcher.find()) {
			return Optional.of(matcher.group(1));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Find all project ids that are associated with a sap system id.
	 *
	 * @param sapSystemId the sap system id.
	 * @return List of projects.
	 */
	private List<String> getProjectsWithSapSystemId(String sapSystemId)
			throws StorageException, SapSystemIdNotFoundException {

		// Project ids pass through resolveAlias unchanged, and aliases become ids.
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		// Get list of project ids or aliases associated with sysid.
		List<String> projectIdsOrAliases =
				SapSystemIdLookupService.getProjectsForSysId(sapSystemId, getIndexLayer(), getPermissions());

		// Map aliases to ids. Will not change anything if there is no alias.
		List<String> projectIds = new ArrayList<>();
		for (String projectIdOrAlias : projectIdsOrAliases) {
			projectIds.add(projectIndex.resolveAlias(projectIdOrAlias));
		}
		return projectIds;
	}

	/** Returns the {@link SapSystemUpdate} associated with the given {@link SapSystemUpdate#configurationId} and
	 * {@link SapSystemUpdate#updateId}.
	 *
	 * @throws NotFoundException if no update exists for the update id. */
	private static SapSystemUpdate getUpdateState(String sapSystemId, String updateId,
												  SapSystemUpdateIndex sapSystemUpdateIndex)
			throws StorageException, NotFoundException {

		// The first argument receives the configuration id from the caller.
		Optional<SapSystemUpdate> sapSystemUpdateState =
				sapSystemUpdateIndex.getUpdateState(sapSystemId, updateId);

		if (!sapSystemUpdateState.isPresent()) {
			throw new NotFoundException("No update found with update id " + updateId);
		}
		return sapSystemUpdateState.get();
	}

	/** Returns {@code true} iff the given commit time is processed for the given project where processed means that
	 * the live analysis has performed on the commit or a later commit. */
	private boolean isCommitProcessed(String projectId, long commitTime) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
		BranchAnalysisStateIndex branchAnalysisStateIndex =
				projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
		TimestampAdjustmentIndex timestampAdjustmentIndex =
				projectStorageSystem.openProjectIndex(TimestampAdjustmentIndex.class, null);

		// Only the "master" branch decides whether the commit is processed.
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState("master");
		OptionalLong analysisTimestamp =
				timestampAdjustmentIndex.getOriginalTimestamp("master", analysisState.getTimestamp());
		// The branch must have reached the commit and also be in live analysis. A branch past the
		// commit but in any other state still counts as updating.
		return analysisTimestamp.isPresent() && analysisTimestamp.getAsLong() >= commitTime &&
				analysisState.getState() == EAnalysisState.LIVE_ANALYSIS;
	}

	/** Schedules the {@link AbapIncrementalSynchronizeTrigger} for the given ABAP {@code configurationId}. */
	private void scheduleAbapUpdateTrigger(String configurationId) throws StorageException {
		// The second key, "sap.abap.system/" plus the configuration id, has the same form that
		// CONFIGURATION_ID_PATTERN extracts the id from.
		JobDescriptor synchronizationJob = new JobDescriptor("##maintenance##",
				AbapIncrementalSynchronizeTrigger.class,
				null, "sap.abap.system/" + configurationId,
				"Scheduled due to findings retrieval of SAP system '" +
						configurationId + "'.");

		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), synchronizationJob);
	}
}
