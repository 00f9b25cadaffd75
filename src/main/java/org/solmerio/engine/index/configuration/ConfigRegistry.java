package org.solmerio.engine.index.configuration;

import com.melnevo.index.issues.jira.JiraConnectorDescriptor;
import com.melnevo.index.repository.git.GitConnectorDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;

/** The registry of the connectors a project configuration can name. */
public class ConfigRegistry {

	/** The single instance. */
	private static final ConfigRegistry INSTANCE = new ConfigRegistry();

	/** The factories of the connectors. */
	private final List<Supplier<ConnectorDescriptorBase<?, ?, ?>>> connectorFactories = new ArrayList<>();

	/** Constructor. */
	private ConfigRegistry() {
		connectorFactories.add(GitConnectorDescriptor::new);
		connectorFactories.add(JiraConnectorDescriptor::new);
	}

	/** Returns the single instance. */
	public static ConfigRegistry getInstance() {
		return INSTANCE;
	}

	/** Creates a fresh descriptor of each connector. */
	public List<ConnectorDescriptorBase> createAllDescriptors() {
		List<ConnectorDescriptorBase> descriptors = new ArrayList<>();
		for (Supplier<ConnectorDescriptorBase<?, ?, ?>> factory : connectorFactories) {
			descriptors.add(factory.get());
		}
		return descriptors;
	}

	/** Creates a fresh descriptor of the connector with the type (its readable name), or null if it is unknown. */
	public ConnectorDescriptorBase<?, ?, ?> createConnectorDescriptor(String type) {
		for (Supplier<ConnectorDescriptorBase<?, ?, ?>> factory : connectorFactories) {
			ConnectorDescriptorBase<?, ?, ?> descriptor = factory.get();
			if (descriptor.getName().equals(type)) {
				return descriptor;
			}
		}
		return null;
	}
}
