/*
 * Fetches the custom fields offered by an issue tracker, given a connector configuration in a PUT
 * body. The caller needs permission to configure projects. The configuration is turned into a
 * connector that has access to the external credentials index, and if it is a bug tracker
 * connector, its custom fields are fetched. Every outcome, including a wrong method, a connector
 * that is not a tracker and any caught failure, is serialized as an IssueCustomFieldResult holding
 * either the fields or an error message.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueCustomFieldResult;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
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

/**
 * Returns the list of available non-build-in custom fields for a project's
 * issue tracker. Apart from the built-in custom fields like issue state or
 * issue type, all others are project specific.
 */
@ASolmeRioService(id = "issue-custom-fields", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Provides access to the custom fields provided by issue trackers.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "IssueCustomFieldResult", description = "Returns the list of all available custom fields")
public class IssueCustomFieldService extends SolmeRioServiceBase {

	// Logged together with the exception, and placed before the exception's message in the result.
	private static final String ERROR_MESSAGE = "Error while fetching custom fields from issue tracker";

	@Override
	public HttpResult process(HttpQuery query) {
		if (query.getMethod() != EHttpMethod.PUT) {
			// A wrong method is reported inside the result body, not through a thrown error.
			return serializeObjectToHttp(new IssueCustomFieldResult("Method not supported: " + query.getMethod().name()), query);
		}
		try {
			// The permission check sits inside the try block. If it throws one of the caught
			// exception types, it is logged and returned as an error result like any other
			// failure.
			getPermissions().checkConfigureProjects();
			ConnectorConfiguration connectorConfiguration = parseObjectFromHttpWithNullCheck(query, ConnectorConfiguration.class);
			SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
			ConnectorDescriptorBase connector = ConnectorUtils.loadConnector(connectorConfiguration,
					new ConfigurationInitializationContext(getIndexLayer(), globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null)), null);
			if (!(connector instanceof BugTrackerConnectorDescriptorBase)) {
				// Only BugTrackerConnectorDescriptorBase connectors can fetch custom fields; any
				// other loaded connector is named in the error message.
				return serializeObjectToHttp(new IssueCustomFieldResult("Service called with invalid connector descriptor: " + connector.getName()), query);
			}
			return serializeObjectToHttp(new IssueCustomFieldResult(((BugTrackerConnectorDescriptorBase) connector).fetchCustomFields()), query);
		} catch (ProjectConfigurationException | ServiceException | StorageException | IOException | URISyntaxException | BugTrackerException e) {
			getLogger().error(ERROR_MESSAGE, e);
			// The result message is the constant, a colon, a line break and the exception's
			// message, for example 'Error while fetching custom fields from issue
			// tracker:\nTimeout'.
			return serializeObjectToHttp(new IssueCustomFieldResult(ERROR_MESSAGE + ":\n" + e.getMessage()), query);
		}
	}

}
