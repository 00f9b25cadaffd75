/*
 * Exposes a POST endpoint under api/files-retriever that lists the files a version control
 * connector configuration yields, using a project id from the query string. The id is kept in the
 * inherited projectId field before previewValues from RepositoryPreviewServiceBase runs. The
 * overridden retrieveValuesFromRepository delegates to getRepositoryFiles. That method resolves
 * the connector type name to an ERepositoryConnector, asks FilesRetrieverFactory for a matching
 * IFilesRetriever, and calls fetchFiles while holding the lock provided for the project id.
 */
package com.melnevo.service.project;

import com.melnevo.index.repository.FilesRetrieverFactory;
import com.melnevo.index.repository.IFilesRetriever;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.Collection;
import java.util.concurrent.locks.Lock;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

@ServiceType(EServiceType.WEB_UI)
@Path("api/files-retriever")
public class FilesRetrieverService extends RepositoryPreviewServiceBase {

	@POST
	@Operation(summary = "Retrieves files from VCSs", description = "Returns list of all files for a given VCS connector existing on the default branch at HEAD")
	@RequiresNoPermission
	public Collection<String> previewRepositoryFiles(@RequestBody ConnectorConfiguration connectorConfiguration,
			@Parameter(description = "The id of the project to which the connector configuration belongs") @QueryParam("projectId") String projectId)
			throws ServiceException {
		// Must be set before previewValues, because getRepositoryFiles reads this field for both
		// the lock and the fetch call.
		this.projectId = projectId;
		return previewValues(connectorConfiguration);
	}

	@Override
	protected Collection<String> retrieveValuesFromRepository(boolean projectExists,
			ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration)
			throws ServiceException, StorageException, ServiceCallException, ProjectConfigurationException {
		return getRepositoryFiles(projectExists, credentials, connectorConfiguration);
	}

	private Collection<String> getRepositoryFiles(boolean projectExists,
			ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration)
			throws ServiceException, StorageException, ServiceCallException,
			ProjectConfigurationException {

		// The configuration's type string is looked up by readable name; a name with no matching
		// connector is rejected as a bad request.
		String connectorType = connectorConfiguration.getType();
		ERepositoryConnector repositoryConnector = ERepositoryConnector.findByReadableName(connectorType);
		if (repositoryConnector == null) {
			throw new BadRequestException("Unsupported connector: " + connectorType);
		}

		// A known connector can still lack a files retriever, in which case the factory's null
		// result is reported as an unsupported version control system.
		IFilesRetriever filesRetriever = FilesRetrieverFactory.getFilesRetriever(
				repositoryConnector,
				getGlobalStorageSystem());
		if (filesRetriever == null) {
			throw new BadRequestException("Unsupported Version Control System: " + connectorType);
		}

		String username = getServiceInfo().getUser().getUsername();
		// Locking on the project id serializes fetches for the same project id; unlocking in
		// finally releases the lock even when fetchFiles throws.
		Lock repositoryLock = getServiceInfo().getLockProvider().obtainLock(projectId);
		repositoryLock.lock();
		try {
			return filesRetriever.fetchFiles(
					projectExists, username, credentials, connectorConfiguration, projectId);
		} finally {
			repositoryLock.unlock();
		}
	}
}
