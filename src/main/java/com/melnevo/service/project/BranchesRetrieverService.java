/*
 * A POST endpoint that lists the branch names of a repository described by a connector
 * configuration in the request body. The request handler stores the given project id and delegates
 * to the base class's previewValues. This class supplies retrieveValuesFromRepository, which
 * resolves the connector type, obtains a matching branch retriever and returns the fetched names
 * in sorted order. An unknown connector type or a connector without a branch retriever is answered
 * with BadRequestException.
 */
package com.melnevo.service.project;

import com.melnevo.index.repository.BranchesRetrieverFactory;
import com.melnevo.index.repository.IBranchRetriever;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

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

/**
 * Exports a service for retrieving all branches from VCSs.
 */
@ServiceType(EServiceType.WEB_UI)
@Path("api/branches-retriever")
public class BranchesRetrieverService extends RepositoryPreviewServiceBase {

	/** Returns all branches for the defined VCS. */
	@POST
	@Operation(summary = "Retrieves branches from VCSs", description = "Returns set of all branches for a given VCS connector")
	@RequiresNoPermission
	public Collection<String> previewRepositoryBranches(
			@RequestBody ConnectorConfiguration connectorConfiguration,
			@Parameter(description = "The id of the project to which the connector configuration belongs") @QueryParam("projectId") String projectId)
			throws ServiceException {
		// The project id goes into an inherited field before previewValues runs.
		this.projectId = projectId;
		return previewValues(connectorConfiguration);
	}

	@Override
	protected Collection<String> retrieveValuesFromRepository(boolean projectExists, ExternalCredentials credentials,
															  ConnectorConfiguration connectorConfiguration)
			throws ServiceException, StorageException, ProjectConfigurationException {
		return getRepositoryBranches(projectExists, credentials, connectorConfiguration);
	}

	private Collection<String> getRepositoryBranches(boolean projectExists, ExternalCredentials credentials,
													 ConnectorConfiguration connectorConfiguration)
			throws ServiceException, StorageException, ProjectConfigurationException {

		String connectorType = connectorConfiguration.getType();
		// The type string is matched by its readable name; an unrecognized name gives null and a
		// bad request.
		ERepositoryConnector repositoryConnector = ERepositoryConnector.findByReadableName(connectorType);
		if (repositoryConnector == null) {
			throw new BadRequestException("Unsupported connector: " + connectorType);
		}

		// The factory can return null for a known connector that has no branch retriever, which is
		// reported separately as an unsupported version control system.
		IBranchRetriever branchRetriever = BranchesRetrieverFactory.getBranchRetriever(connectorConfiguration, repositoryConnector, getGlobalStorageSystem());
		if (branchRetriever == null) {
			throw new BadRequestException("Unsupported Version Control System: " + connectorType);
		}

		// The fetched collection is copied into a new list, so it can be sorted in place without
		// touching what the retriever returned. The requesting user's name and the credentials are
		// passed through for the fetch.
		List<String> branches = new ArrayList<>(branchRetriever
				.fetchBranches(projectExists, getServiceInfo().getUser().getUsername(), credentials, connectorConfiguration));
		// Natural String order is case-sensitive: uppercase letters sort before lowercase, so
		// "Main" comes before "dev".
		Collections.sort(branches);
		return branches;
	}

}
