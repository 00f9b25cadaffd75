package com.melnevo.service.project;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Base class for services to preview values of a project's repository. */
public abstract class RepositoryPreviewServiceBase extends ApiBase {

	/**
	 * The ID of the project for which values are previewed or null, if no project is configured (e.g., when creating
	 * a new project).
	 */
	protected String projectId;

	/** Calculates and returns the values for the given {@link ConnectorConfiguration} */
	protected Collection<String> previewValues(ConnectorConfiguration connector) throws ServiceException {
		try {
			// Credentials are looked up by the connector's "Account" option and may be null, which
			// the permission check allows for.
			ExternalCredentials credentials = openGlobalIndex(ExternalCredentialsIndex.class, null)
					.getExternalCredentials(connector.getOptionValue("Account"));
			// A null projectId or one that does not resolve is treated as a new project.
			boolean projectExists = projectId != null && getIndex().resolveProject(projectId) != null;
			// Permissions are checked before any repository access.
			checkPreviewPermissions(projectExists, credentials);
			return retrieveValuesFromRepository(projectExists, credentials, connector);
		} catch (StorageException | ServiceCallException | ProjectConfigurationException e) {
			// Storage, service call and configuration failures all map to 400 with the original
			// message.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/** Checks whether the current user has the right to edit the given project and use the given credentials. */
	private void checkPreviewPermissions(boolean projectExists, ExternalCredentials credentials)
			throws StorageException, UnauthorizedException {
		// For an existing project, EDIT on it is required; credentials that its connectors do not use need VIEW.
		if (projectExists) {
			getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
			if (credentials != null && ProjectConfigurationUtils.getProjectConfiguration(
					getIndex().resolveProject(projectId).getId(), getIndexLayer()).getConnectors().stream()
					.noneMatch(connector -> credentials.credentialsName.equals(connector.getIdentifier()))) {
				getPermissions().checkBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
						credentials.credentialsName, EBasicPermission.VIEW);
			}
		} else {
			// Previewing for a new project requires the right to create projects.
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
			// Without credentials, no account permission is checked.
			if (credentials != null) {
				getPermissions().checkBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
						credentials.credentialsName, EBasicPermission.VIEW);
			}
		}
	}

	private ProjectIndex getIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class, null);
	}

	/**
	 * Loads all values from the repository that is defined by the given project (possibly overwritten by the
	 * connectorConfig).
	 */
	protected abstract Collection<String> retrieveValuesFromRepository(boolean projectExists,
																	   ExternalCredentials credentials, ConnectorConfiguration connector) throws ServiceException, StorageException, ServiceCallException, ProjectConfigurationException;
}
