/*
 * Validates a connector configuration sent as a PUT body. The request is rejected unless it is a
 * PUT and the caller may configure projects. The body is then parsed, and an initialization
 * context is built for the requesting user that includes the global external-credentials index.
 * That context, the configuration and the "projectId" query parameter go to the connector loader.
 * A ProjectConfigurationException is logged and its message returned as plain text; otherwise the
 * standard success result is returned.
 */
package com.melnevo.service.project;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/** Validates connector descriptors. */
@ASolmeRioService(id = "validate-connector", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for validating connector descriptors.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success' or an error message.", description = "Expects the connector validation as payload. (java type ConnectorConfiguration).")
public class ConnectorValidationService extends SolmeRioServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Method and permission checks run before the body is parsed, so a request that fails
		// either one never has its payload read.
		query.checkMethod(EHttpMethod.PUT);
		getPermissions().checkConfigureProjects();

		ConnectorConfiguration connectorConfiguration = parseObjectFromHttpWithNullCheck(query,
				ConnectorConfiguration.class);
		// The project ID comes from the query string, not from the parsed configuration, and is
		// passed unchanged to the loader.
		String projectId = query.getStringParameter("projectId");
		try {
			SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
			// The context carries the requesting user's name, the index layer and the global
			// external-credentials index, and gives project creation as the initialization reason.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(
					Optional.of(getUser().getUsername()),
					getIndexLayer(),
					globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
			// Only ProjectConfigurationException is caught below; any other exception thrown while
			// loading or validating leaves process uncaught.
			ConnectorUtils.loadAndValidateConnector(connectorConfiguration, context, projectId);

		} catch (ProjectConfigurationException e) {
			// The failure is reported in the response body rather than thrown, so a caller tells
			// outcomes apart by whether the text is the success string or an error message.
			LOGGER.warn("Validation failed: " + e.getMessage(), e);
			return new HttpResult(EMimeType.PLAIN, e.getMessage());
		}

		return createSuccessResult();
	}
}
