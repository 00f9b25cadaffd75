/*
 * Turns a stored connector configuration into a loaded connector descriptor. The configured type
 * selects a fresh descriptor from the ConfigRegistry singleton, and that descriptor then loads its
 * settings from the configuration and the context. Validation is a separate step, so callers
 * choose between loading alone and loadAndValidateConnector, which always loads before it
 * validates.
 */
package org.solmerio.engine.index.configuration.project;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;

/** Loads and validates connectors from their configuration. */
public class ConnectorUtils {

	/** Loads the connector of the configuration, for the project (may be null for a new project). */
	public static ConnectorDescriptorBase<?, ?, ?> loadConnector(ConnectorConfiguration configuration,
			ConfigurationInitializationContext context, String projectId) throws ProjectConfigurationException {
		// A missing type is reported before the registry is asked, so the error names the real
		// cause and does not report an unknown type 'null'.
		if (configuration.getType() == null) {
			throw new ProjectConfigurationException("The connector type is missing.");
		}
		ConnectorDescriptorBase<?, ?, ?> descriptor = ConfigRegistry.getInstance()
				.createConnectorDescriptor(configuration.getType());
		if (descriptor == null) {
			throw new ProjectConfigurationException("Unknown connector type: " + configuration.getType());
		}
		// The descriptor holds the configuration's settings only after this call, which is why
		// validation runs on the returned descriptor and never before it.
		descriptor.load(configuration, context);
		return descriptor;
	}

	/** Checks that the connector reaches its system; throws if not. */
	public static void validateConnector(ConnectorDescriptorBase<?, ?, ?> descriptor)
			throws ProjectConfigurationException {
		descriptor.validate();
	}

	/** Loads the connector and checks that it reaches its system. */
	public static ConnectorDescriptorBase<?, ?, ?> loadAndValidateConnector(ConnectorConfiguration configuration,
			ConfigurationInitializationContext context, String projectId) throws ProjectConfigurationException {
		ConnectorDescriptorBase<?, ?, ?> descriptor = loadConnector(configuration, context, projectId);
		validateConnector(descriptor);
		return descriptor;
	}
}
