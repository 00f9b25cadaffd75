/*
 * Keeps a fixed list of connector descriptor factories in a process-wide singleton, and builds
 * configuration templates from the registered checks. The factories are added once, in the private
 * constructor. Every listing or lookup calls them anew, so each caller gets descriptor objects of
 * its own. createConfigurationTemplate reads all checks from CheckRegistry, keeps those supporting
 * at least one requested language, and groups them by group name in the order the groups are first
 * seen.
 */
package org.solmerio.engine.index.configuration;

import com.melnevo.index.issues.github.GitHubIssuesConnectorDescriptor;
import com.melnevo.index.issues.jira.JiraConnectorDescriptor;
import com.melnevo.index.repository.git.GitConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubConnectorDescriptor;

import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.EFindingEnablement;
import eu.cqse.check.framework.core.registry.CheckRegistry;
import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** The registry of the connectors a project configuration can name. */
public class ConfigRegistry {

	/** The single instance. */
	private static final ConfigRegistry INSTANCE = new ConfigRegistry();

	/** The factories of the connectors. */
	private final List<Supplier<ConnectorDescriptorBase<?, ?, ?>>> connectorFactories = new ArrayList<>();

	/** Constructor. */
	private ConfigRegistry() {
		// This order is the order of createAllDescriptors and of the search in
		// createConnectorDescriptor, so an earlier connector wins if two share a name.
		connectorFactories.add(GitConnectorDescriptor::new);
		connectorFactories.add(JiraConnectorDescriptor::new);
		connectorFactories.add(GitHubConnectorDescriptor::new);
		connectorFactories.add(GitHubIssuesConnectorDescriptor::new);
	}

	/** Returns the single instance. */
	public static ConfigRegistry getInstance() {
		return INSTANCE;
	}

	/** Creates a fresh descriptor of each connector. */
	public List<ConnectorDescriptorBase> createAllDescriptors() {
		List<ConnectorDescriptorBase> descriptors = new ArrayList<>();
		for (Supplier<ConnectorDescriptorBase<?, ?, ?>> factory : connectorFactories) {
			// Each call builds a new descriptor, so callers may change the result without
			// affecting one another.
			descriptors.add(factory.get());
		}
		return descriptors;
	}

	/** Creates a fresh descriptor of the connector with the type (its readable name), or null if it is unknown. */
	public ConnectorDescriptorBase<?, ?, ?> createConnectorDescriptor(String type) {
		for (Supplier<ConnectorDescriptorBase<?, ?, ?>> factory : connectorFactories) {
			// Every factory up to the match is called and the unmatched descriptors are discarded.
			// A null or unknown type matches no name and ends in null.
			ConnectorDescriptorBase<?, ?, ?> descriptor = factory.get();
			if (descriptor.getName().equals(type)) {
				return descriptor;
			}
		}
		return null;
	}

	/**
	 * Creates the template for the languages and tools: one analysis group per group of the registered checks that
	 * analyze one of the languages, with a finding descriptor per check.
	 */
	public ConfigurationTemplate createConfigurationTemplate(Collection<ELanguage> languages,
			Collection<EAnalysisTool> tools, SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		// The helper copies both collections into EnumSets, so the template owns its sets and they
		// iterate in enum order rather than the caller's order.
		ConfigurationTemplate template = new ConfigurationTemplate(copy(languages, ELanguage.class),
				copy(tools, EAnalysisTool.class));
		for (CheckInfo check : CheckRegistry.getInstance().getChecksInfos()) {
			// A check is skipped if it shares no language with the request, so an empty language
			// collection yields a template with no groups.
			if (Collections.disjoint(check.getSupportedLanguages(), languages)) {
				continue;
			}
			// The group is found by a linear scan by name. For example, checks A and C in group
			// Style and B in group Naming, seen in the order A, B, C, give the groups Style with A
			// and C, then Naming with B.
			AnalysisGroupDescriptor group = template.getAnalysisGroup(check.getGroupName());
			if (group == null) {
				group = new AnalysisGroupDescriptor(check.getGroupName());
				template.getAnalysisGroups().add(group);
			}
			// Every finding descriptor starts out with the enablement AUTO.
			group.addCheck(check, new FindingDescriptor(check.getName(), check.getDescription(), EFindingEnablement.AUTO));
		}
		return template;
	}

	/** Returns the values as an enum set. */
	private static <E extends Enum<E>> EnumSet<E> copy(Collection<E> values, Class<E> type) {
		// Starting from noneOf means an empty collection gives an empty set, where EnumSet.copyOf
		// would throw IllegalArgumentException for an empty collection that is not an EnumSet.
		EnumSet<E> set = EnumSet.noneOf(type);
		set.addAll(values);
		return set;
	}
}
