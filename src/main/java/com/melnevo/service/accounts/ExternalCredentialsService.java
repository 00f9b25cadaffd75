/*
 * Serves REST endpoints that list, check, create, update and delete named external tool accounts,
 * which project connectors refer to through their Account option. Reads go through the global
 * ExternalCredentialsIndex and are filtered by the caller's visibility, and every outgoing record
 * has its password replaced by a mask. Writes convert the transfer object into
 * ExternalCredentials, which resolves the connector type and enum and rejects an empty name or
 * URI. Unless the skip-connector-validation flag is set, update and delete first scan all projects
 * that are not being deleted for connectors using the account. A delete is refused if any such
 * project exists, and an update loads and validates each of those connectors with the candidate
 * credentials, returning all failures per project in one 400 response.
 */
package com.melnevo.service.accounts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.IConnectorEnum;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Web service providing information of External Credentials.
 */
@Path("api/external-credentials")
public class ExternalCredentialsService extends ElementListServiceBase<ExternalCredentialsService.ExternalCredentialsData> {

	/**
	 * The logger for the external credentials service.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Sentinel sent in place of every password that leaves this service. When an update carries
	 * exactly this value for an existing account, the stored password is kept, so a client can
	 * resend an unchanged account without knowing its secret.
	 */
	public static final String MASKED_PASSWORD = "_#_mskd_#_";

	/**
	 * Query parameter name shared by the delete and update endpoints. When it is true, the scan of
	 * projects for connectors using the account is skipped entirely.
	 */
	private static final String SKIP_CONNECTOR_VALIDATION = "skip-connector-validation";

	/**
	 * Gets all external credentials visible to the current user.
	 *
	 * @return List of external credentials
	 */
	@GET
	@Operation(
			summary = "Get all external credentials", description = "Retrieves all available external credentials in the system.",
			tags = "External Credentials")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return credentials visible to current user.")
	public List<ExternalCredentialsData> getAllExternalCredentials() throws StorageException {
		// Only credentials the caller's permissions reveal are returned, which is why the endpoint
		// itself declares no permission.
		List<ExternalCredentials> visibleExternalCredentials = PermissionFilterUtils
				.getVisibleExternalCredentials(getPermissions(), openGlobalIndex(ExternalCredentialsIndex.class, null));
		// Each record is wrapped through the data constructor, so the password comes out masked.
		return CollectionUtils.map(visibleExternalCredentials, ExternalCredentialsData::new);
	}

	/**
	 * Checks if the external credentials identified by the given name exist.
	 */
	@GET
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = {
			EBasicPermission.VIEW }, entityPathParameter = "externalCredentialsName")
	@Operation(
			summary = "Check if external credentials exist", description = "Checks if the external credentials identified by the given name exist.",
			tags = "External Credentials", responses = {
					@ApiResponse(responseCode = "404", description = "External credentials with given name do not exist.")
			})
	@Path("{externalCredentialsName}")
	public ExternalCredentialsData externalCredentialsExist(
			@Parameter(description = "Name of the external credentials to check") @PathParam("externalCredentialsName") String externalCredentialsName)
			throws StorageException {
		// The lookup is left to the base class helper, and the annotation above demands VIEW on
		// this very name, taken from the path.
		return getElementWithExistsCheck(externalCredentialsName);
	}

	/**
	 * Deletes the external credentials identified by the given name from the system.
	 */
	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = {
			EBasicPermission.DELETE }, entityPathParameter = "externalCredentialsName")
	@Operation(
			summary = "Delete external credentials", description = "Deletes the external credentials identified by the given name from the system", tags = "External Credentials", responses = {
					@ApiResponse(responseCode = "404", description = "External credentials identified by the given name do not exist in the system."),
					@ApiResponse(responseCode = "400", description = "External credentials identified by the given name are used by at least one existing project."),
					@ApiResponse(responseCode = "400", description = "External credentials identified by the given name refer to an unknown connector or connector type."),
					@ApiResponse(responseCode = "400", description = "Update of external credentials rejected due to project validation error.")
			})
	@Path("{externalCredentialsName}")
	public void deleteExternalCredentials(
			@Parameter(description = "Name of the external credentials to delete") @PathParam("externalCredentialsName") String externalCredentialsName,
			@Parameter(description = "Skip connector validation for connectors using the account.") @QueryParam(SKIP_CONNECTOR_VALIDATION) boolean skipValidation)
			throws UnauthorizedException, StorageException {
		// The stored account is fetched through the base class helper before any project scan, and
		// that data object is what gets deleted.
		ExternalCredentialsData externalCredentials = getElementWithExistsCheck(externalCredentialsName);
		deleteExternalCredentials(externalCredentials, skipValidation);
	}

	/**
	 * Creates new external credentials.
	 *
	 * @param newExternalCredentials the external credentials to be created
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS)
	@Operation(
			summary = "Create external credentials", description = "Creates new external credentials.", tags = "External Credentials", responses = {
					@ApiResponse(responseCode = "400", description = "External credentials identified by the given name refer to an unknown connector or connector type."),
					@ApiResponse(responseCode = "400", description = "Account name in the provided credentials is null or empty."),
					@ApiResponse(responseCode = "400", description = "Account URI in the provided credentials is null or empty."),
			})
	public void createExternalCredentials(@RequestBody(required = true) ExternalCredentialsData newExternalCredentials) throws UnauthorizedException, StorageException {
		// Handed to the base class helper. This class supplies the createElement and
		// createPermissions overrides, which convert, validate, store and make the caller owner.
		createElementAndPermissions(newExternalCredentials);
	}

	/**
	 * Updates an external credentials. In case the password is masked ({@link #MASKED_PASSWORD}),
	 * the password of the existing external credentials is used instead.
	 *
	 * @param newExternalCredentials the updated external credentials
	 */
	@PUT
	@Operation(
			summary = "Update external credentials", description = "Updates the external credentials identified by the given name with the value in the request body.", tags = "External Credentials", responses = {
					@ApiResponse(responseCode = "400", description = "External credentials identified by the given name refer to an unknown connector or connector type."),
					@ApiResponse(responseCode = "400", description = "Account name in the provided credentials is null or empty."),
					@ApiResponse(responseCode = "400", description = "Account URI in the provided credentials is null or empty."),
					@ApiResponse(responseCode = "400", description = "Account name in the provided external credentials is different from the account name in the existing credentials.")
			})
	@RequiresNoPermission(description = "Permissions checked inline after the credentials are retrieved from storage.")
	public void updateExternalCredentials(
			@Parameter(description = "Skip connector validation for connectors using the account.") @QueryParam(SKIP_CONNECTOR_VALIDATION) boolean skipValidation,
			@RequestBody(required = true) ExternalCredentialsData newExternalCredentials)
			throws UnauthorizedException, StorageException {

		// The stored version is looked up by the name in the body, because the name is not part of
		// the path. For the same reason the EDIT check runs inline rather than through an
		// annotation reading a path parameter.
		ExternalCredentialsData externalCredentials = getElement(newExternalCredentials.credentialsName);
		getPermissions().checkBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				newExternalCredentials.credentialsName, EBasicPermission.EDIT);
		// Both the stored and the incoming data are passed on, so the private overload can compare
		// names and resolve a masked password.
		updateExternalCredentials(externalCredentials, newExternalCredentials, skipValidation);
	}

	/**
	 * Supplies names for the base class listing, filtered by visibility the same way as
	 * getAllExternalCredentials so hidden accounts stay hidden.
	 */
	@Override
	protected List<String> listElementNames() throws StorageException {
		List<ExternalCredentials> externalCredentialsList = PermissionFilterUtils
				.getVisibleExternalCredentials(getPermissions(),
						openGlobalIndex(ExternalCredentialsIndex.class, null));
		// Only names are returned here, so no password, masked or not, is involved.
		return CollectionUtils.map(externalCredentialsList, elem -> elem.credentialsName);
	}

	/**
	 * Makes the creating user owner of the new account name in the external tool accounts scope,
	 * so the creator holds rights on the account just stored.
	 */
	@Override
	protected void createPermissions(ExternalCredentialsData newElement)
			throws StorageException, UnauthorizedException {
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				newElement.credentialsName);
	}

	/**
	 * Returns null rather than throwing when no credentials carry the name. Wrapping masks the
	 * password, so callers never get the stored secret from here.
	 */
	@Override
	protected ExternalCredentialsData getElement(String elementName) throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);
		ExternalCredentials externalCredentials =
				externalCredentialsIndex.getExternalCredentials(elementName);

		if (externalCredentials == null) {
			return null;
		}

		return new ExternalCredentialsData(externalCredentials);
	}

	/**
	 * The data object is converted back so the index receives its own type. Conversion re-resolves
	 * the connector type info and can raise BadRequestException for an unknown connector type or
	 * enum.
	 */
	@Override
	protected void deleteElement(ExternalCredentialsData externalCredentials) throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);
		externalCredentialsIndex.deleteExternalCredentials(createExternalCredentialsFromData(externalCredentials));
	}

	/**
	 * Removes the role assignments bound to this account name in the external tool accounts scope,
	 * as the counterpart of createPermissions.
	 */
	@Override
	protected void deletePermissions(ExternalCredentialsData externalCredentials)
			throws StorageException, UnauthorizedException {
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				externalCredentials.credentialsName);
	}

	/**
	 * Updates an external credentials.
	 *
	 * @param oldExternalCredentials the old external credentials
	 * @param newExternalCredentials the new external credentials
	 * @param skipValidation         if the validation on project connectors should be skipped
	 * @throws StorageException on error
	 */
	private void updateExternalCredentials(ExternalCredentialsData oldExternalCredentials,
										   ExternalCredentialsData newExternalCredentials,
										   boolean skipValidation) throws StorageException {

		// Converting first means an unknown connector type or enum is rejected before the name and
		// URI checks. The password here may still be the mask, which doesn't matter for these
		// checks.
		ExternalCredentials actualCredentials = createExternalCredentialsFromData(newExternalCredentials);
		validateExternalCredentials(actualCredentials);

		// Renaming is refused because the name is the account's key both in the index and in
		// permission assignments.
		if (!oldExternalCredentials.credentialsName.equals(newExternalCredentials.credentialsName)) {
			throw new BadRequestException("Accounts can't be renamed. Delete old account and create a new one " +
					"instead.");
		}

		// With validation skipped, control goes straight to the store, leaving connectors that
		// name this account untested against the new values.
		if (!skipValidation) {
			ListMap<String, ConnectorConfiguration> affectedConnectorsByProject =
					getAffectedConnectorsByProject(newExternalCredentials.credentialsName);

			IExternalCredentialsProvider externalCredentialsProvider =
					openGlobalIndex(ExternalCredentialsIndex.class, null);
			// The candidate credentials get a real password: a masked one is swapped for the
			// stored password, so connectors are tested with a usable secret.
			ExternalCredentials validatedCredentials = createExternalCredentialsFromData(newExternalCredentials,
					getUnmaskedPassword(newExternalCredentials, externalCredentialsProvider));
			// Wraps the stored provider together with this account name and the candidate
			// credentials. Connectors below are loaded through it, so nothing is written to the
			// index before validation passes.
			ReplacingExternalCredentialsProvider replacingExternalCredentialsProvider =
					new ReplacingExternalCredentialsProvider(externalCredentialsProvider,
							newExternalCredentials.credentialsName, validatedCredentials);

			// Throws one BadRequestException holding all errors if any connector fails, which
			// stops the update before updateElement runs.
			validateConnectors(affectedConnectorsByProject, replacingExternalCredentialsProvider);
		}

		// The base class helper is handed both versions. This class's updateElement override
		// resolves the mask again against the index and writes the result.
		updateElement(oldExternalCredentials, newExternalCredentials);
	}

	/**
	 * Deletes an external credentials.
	 *
	 * @param externalCredentials the external credentials to delete
	 * @param skipValidation      if the validation on project connectors should be skipped
	 * @throws StorageException on error
	 */
	private void deleteExternalCredentials(ExternalCredentialsData externalCredentials, boolean skipValidation) throws UnauthorizedException, StorageException {
		// Any project with a connector naming the account blocks deletion, and the flag bypasses
		// this so the account is removed regardless.
		if (!skipValidation) {
			ListMap<String, ConnectorConfiguration> affectedConnectorsByProject =
					getAffectedConnectorsByProject(externalCredentials.credentialsName);

			// One fixed message is added per project, keyed by project id, so the client learns
			// which projects still use the account.
			ListMap<String, String> errorsByProject = new ListMap<>();
			for (String project : affectedConnectorsByProject.getKeys()) {
				errorsByProject.add(project, "Credentials are used by this project.");
			}

			// An empty map means no project uses the account. Otherwise the 400 body carries the
			// project-to-messages map converted to arrays; for example, two using projects give
			// two keys with one message each.
			if (!errorsByProject.getKeys().isEmpty()) {
				throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
						.entity(errorsByProject.collectionsToArrays(String.class)).build());
			}
		}

		// Removes the index entry and the permission assignments through the base class, which has
		// the deleteElement and deletePermissions overrides here.
		deleteElementAndPermissions(externalCredentials);
	}

	/**
	 * Writes the incoming values over the stored entry. The only stored value carried over is the
	 * password, and only when the incoming one is the mask; URI, username and connector type info
	 * always come from the request.
	 */
	@Override
	protected void updateElement(ExternalCredentialsData oldExternalCredentials,
								 ExternalCredentialsData newExternalCredentials)
			throws StorageException, BadRequestException {

		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class, null);

		String password = getUnmaskedPassword(newExternalCredentials, externalCredentialsIndex);

		externalCredentialsIndex.setExternalCredentials(
				createExternalCredentialsFromData(newExternalCredentials, password));
	}

	/** Returns the password of the new credentials, or the stored one where the new credentials hold the mask. */
	private static String getUnmaskedPassword(ExternalCredentialsData newExternalCredentials,
			IExternalCredentialsProvider externalCredentialsProvider) throws StorageException {
		ExternalCredentials existingCredentials = externalCredentialsProvider
				.getExternalCredentials(newExternalCredentials.credentialsName);
		// Example: with stored password s, an incoming password equal to MASKED_PASSWORD gives s.
		// Any other incoming value, including null, is returned as sent, and with no stored entry
		// under the name even the mask itself is returned.
		if (existingCredentials != null && MASKED_PASSWORD.equals(newExternalCredentials.password)) {
			return existingCredentials.password;
		}
		return newExternalCredentials.password;
	}

	/**
	 * Creates the account with the password exactly as sent, without unmasking. Conversion runs
	 * before validation, so connector type errors come first, then an empty name, then an empty
	 * URI.
	 */
	@Override
	protected void createElement(ExternalCredentialsData newExternalCredentials)
			throws StorageException, BadRequestException {
		ExternalCredentials actualCredentials = createExternalCredentialsFromData(newExternalCredentials);
		validateExternalCredentials(actualCredentials);

		openGlobalIndex(ExternalCredentialsIndex.class, null)
				.setExternalCredentials(actualCredentials);
	}

	/**
	 * Checks only the name and URI for null or empty. Username and password may be empty, and the
	 * connector type info was already checked during conversion.
	 */
	private static void validateExternalCredentials(ExternalCredentials newExternalCredentials) throws BadRequestException {
		if (StringUtils.isEmpty(newExternalCredentials.credentialsName)) {
			throw new BadRequestException("Account name can't be null or empty.");
		}
		if (StringUtils.isEmpty(newExternalCredentials.uri)) {
			throw new BadRequestException("Account uri can't be null or empty.");
		}
	}

	/**
	 * Maps each project id to the connectors in that project whose Account option equals the given
	 * name. Projects without such connectors get no key, so an empty result means the account is
	 * unused.
	 */
	private ListMap<String, ConnectorConfiguration> getAffectedConnectorsByProject(String credentialsName) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		ListMap<String, ConnectorConfiguration> affectedConnectorsByProject =
				new ListMap<>();

		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Projects being deleted are ignored, so they neither block a delete nor take part in
			// update validation.
			if (projectInfo.isDeleting()) {
				continue;
			}

			// Each project's configuration is read from that project's own storage, through its
			// meta index.
			ProjectConfiguration configuration =
					getServiceInfo().getProjectStorageSystem(projectInfo.getId())
							.openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);

			List<ConnectorConfiguration> connectors = getConnectorsUsingAccount(configuration, credentialsName);
			// Skipping here keeps the map free of keys with empty lists, which lets callers test
			// use by key count.
			if (connectors.isEmpty()) {
				continue;
			}
			affectedConnectorsByProject.addAll(projectInfo.getId(), connectors);
		}
		return affectedConnectorsByProject;
	}

	/**
	 * Loads and validates every affected connector, collecting all failures instead of stopping at
	 * the first, then throws once.
	 */
	private void validateConnectors(ListMap<String, ConnectorConfiguration> affectedConnectorsByProject,
									ReplacingExternalCredentialsProvider replacingExternalCredentialsProvider) {
		ListMap<String, String> errorsByProject = new ListMap<>();

		for (String projectId : affectedConnectorsByProject.getKeys()) {
			for (ConnectorConfiguration connectorConfiguration : affectedConnectorsByProject.getCollection(projectId)) {
				try {
					// A fresh context is built for each connector, each given the index layer and
					// the same replacing provider.
					ConfigurationInitializationContext initializationContext =
							new ConfigurationInitializationContext(
									getIndexLayer(), replacingExternalCredentialsProvider);

					ConnectorDescriptorBase<?, ?, ?> connectorDescriptor = ConnectorUtils.loadConnector(connectorConfiguration, initializationContext, projectId);
					ConnectorUtils.validateConnector(connectorDescriptor);
				} catch (Exception e) {
					// Any exception from loading or validating counts as a rejection. Its message,
					// which may be null, is recorded under the project id, and the loop moves on
					// to the next connector.
					LOGGER.warn("Rejected update of external credentials due to project validation error.", e);
					errorsByProject.add(projectId, e.getMessage());
				}
			}
		}

		// The 400 body has the same shape as in delete: project id mapped to an array of error
		// messages.
		if (!errorsByProject.getKeys().isEmpty()) {
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST)
					.entity(errorsByProject.collectionsToArrays(String.class)).build());
		}
	}

	/**
	 * Matches on the connector's Account option only. A connector without that option yields null,
	 * which never equals the name, so it is left out.
	 */
	private List<ConnectorConfiguration> getConnectorsUsingAccount(ProjectConfiguration configuration, String credentialsName) {
		List<ConnectorConfiguration> affectedConnectors = new ArrayList<>();

		for (ConnectorConfiguration connectorConfiguration : configuration.getConnectors()) {
			String account = connectorConfiguration.getOptionValue("Account");
			if (!credentialsName.equals(account)) {
				continue;
			}
			affectedConnectors.add(connectorConfiguration);
		}
		return affectedConnectors;
	}

	/**
	 * Creates an {@link ExternalCredentials} instance from an {@link ExternalCredentialsData} instance.
	 *
	 * @param externalCredentialsData the external credentials data to use for the creation.
	 * @return a new {@link ExternalCredentials} instance
	 */
	private static ExternalCredentials createExternalCredentialsFromData(ExternalCredentialsData externalCredentialsData) throws BadRequestException {
		// Keeps whatever password the data holds, mask included.
		return createExternalCredentialsFromData(externalCredentialsData, externalCredentialsData.password);
	}

	/**
	 * Creates an {@link ExternalCredentials} instance from an {@link ExternalCredentialsData} instance,
	 * where the password is overridden with the given password.
	 *
	 * @param externalCredentialsData the external credentials data to use for the creation.
	 * @param password                the password to use
	 * @return a new {@link ExternalCredentials} instance
	 */
	private static ExternalCredentials createExternalCredentialsFromData(ExternalCredentialsData externalCredentialsData, String password) throws BadRequestException {
		ExternalCredentials.ConnectorTypeInfo connectorTypeInfo = null;
		// Null connector type info is allowed and carried through as null.
		if (externalCredentialsData.connectorTypeInfo != null) {
			String connectorEnumName = externalCredentialsData.connectorTypeInfo.connectorEnum;

			IConnectorEnum<?> connectorEnum;
			// The connector type decides which enum the name is looked up in. Only the issue
			// tracker and source code repository types are accepted, and any other type gives a
			// 400.
			switch (externalCredentialsData.connectorTypeInfo.connectorType) {
				case ISSUE_TRACKER:
					connectorEnum = EnumUtils.valueOfIgnoreCase(EIssueTracker.class, connectorEnumName);
					break;
				case SOURCE_CODE_REPOSITORY:
					connectorEnum = EnumUtils.valueOfIgnoreCase(ERepositoryConnector.class, connectorEnumName);
					break;
				default:
					throw new BadRequestException("Unknown connector type: " + externalCredentialsData.connectorTypeInfo.connectorType);
			}
			// A null lookup result, meaning no matching constant with letter case ignored, is
			// rejected.
			if (connectorEnum == null) {
				throw new BadRequestException("Invalid connector enum value: " + connectorEnumName);
			}
			connectorTypeInfo = new ExternalCredentials.ConnectorTypeInfo(externalCredentialsData.connectorTypeInfo.connectorType,
					connectorEnum);
		}
		// Constructor order is name, URI, username, password, connector type info. It is the
		// password argument, not the data's field, that gets stored.
		return new ExternalCredentials(
				externalCredentialsData.credentialsName,
				externalCredentialsData.uri,
				externalCredentialsData.username,
				password,
				connectorTypeInfo);
	}

	/**
	 * Transfer object for external credentials. When created from stored
	 * credentials, the password is masked.
	 */
	@ExportToTypeScript
	public static final class ExternalCredentialsData {

		/**
		 * The credentials name.
		 */
		private static final String CREDENTIALS_NAME_PROPERTY = "credentialsName";

		/**
		 * The uri.
		 */
		private static final String URI_PROPERTY = "uri";

		/**
		 * The username.
		 */
		private static final String USERNAME_PROPERTY = "username";

		/**
		 * The password.
		 */
		private static final String PASSWORD_PROPERTY = "password";

		/**
		 * The connector type info.
		 */
		private static final String CONNECTOR_TYPE_INFO_PROPERTY = "connectorTypeInfo";

		/**
		 * The credentials name.
		 */
		@JsonProperty(CREDENTIALS_NAME_PROPERTY)
		public final String credentialsName;

		/**
		 * The uri.
		 */
		@JsonProperty(URI_PROPERTY)
		public final String uri;

		/**
		 * The username.
		 */
		@JsonProperty(USERNAME_PROPERTY)
		public final String username;

		/**
		 * The password.
		 */
		@JsonProperty(PASSWORD_PROPERTY)
		public final String password;

		/**
		 * The connector type info. Can be null.
		 */
		@JsonProperty(CONNECTOR_TYPE_INFO_PROPERTY)
		@Nullable
		public final ConnectorTypeInfoData connectorTypeInfo;

		/**
		 * Built from stored credentials for every outgoing response. The password is always
		 * replaced by MASKED_PASSWORD, while name, URI, username and connector info are carried
		 * over.
		 */
		public ExternalCredentialsData(ExternalCredentials externalCredentials) {
			credentialsName = externalCredentials.credentialsName;
			uri = externalCredentials.uri;
			username = externalCredentials.username;
			password = MASKED_PASSWORD;
			if (externalCredentials.connectorTypeInfo == null) {
				connectorTypeInfo = null;
			} else {
				connectorTypeInfo = new ConnectorTypeInfoData(externalCredentials.connectorTypeInfo);
			}
		}

		/**
		 * Used by Jackson for request bodies. Values are kept as sent, with no check or unmasking,
		 * since that happens in the service methods.
		 */
		@JsonCreator
		public ExternalCredentialsData(
				@JsonProperty(CREDENTIALS_NAME_PROPERTY) String credentialsName,
				@JsonProperty(URI_PROPERTY) String uri,
				@JsonProperty(USERNAME_PROPERTY) String username,
				@JsonProperty(PASSWORD_PROPERTY) String password,
				@JsonProperty(CONNECTOR_TYPE_INFO_PROPERTY) ConnectorTypeInfoData connectorTypeInfo) {
			this.credentialsName = credentialsName;
			this.uri = uri;
			this.username = username;
			this.password = password;
			this.connectorTypeInfo = connectorTypeInfo;
		}

	}

	/**
	 * Wire form of a connector type and its enum constant, with the constant carried as a plain
	 * name string.
	 */
	@ExportToTypeScript
	public static final class ConnectorTypeInfoData {

		private static final String CONNECTOR_TYPE_PROPERTY = "connectorType";

		private static final String CONNECTOR_ENUM_PROPERTY = "connectorEnum";

		@JsonProperty(CONNECTOR_TYPE_PROPERTY)
		public final EConnectorType connectorType;

		@JsonProperty(CONNECTOR_ENUM_PROPERTY)
		public final String connectorEnum;

		/**
		 * Jackson entry point. The enum string isn't checked until
		 * createExternalCredentialsFromData resolves it.
		 */
		@JsonCreator
		public ConnectorTypeInfoData(
				@JsonProperty(CONNECTOR_TYPE_PROPERTY) EConnectorType connectorType,
				@JsonProperty(CONNECTOR_ENUM_PROPERTY) String connectorEnum) {

			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}

		public ConnectorTypeInfoData(ExternalCredentials.ConnectorTypeInfo connectorTypeInfo) {
			this.connectorType = connectorTypeInfo.connectorType;
			// Stores the enum constant's name, which createExternalCredentialsFromData reads back
			// with a case-insensitive lookup in the enum chosen by the type, so the pair
			// round-trips. The cast requires each connector enum value to be a Java enum constant.
			this.connectorEnum = ((Enum<?>) connectorTypeInfo.connectorEnum).name();
		}
	}
}
