/*
 * Describes an analysis group of a configuration template: its name, the configuration items shown
 * for it, and the checks it holds. addCheck records a check together with its finding descriptor.
 * getReferencedConfigurations turns each recorded check into a CheckConfiguration whose name is
 * the check's name. The checks list has no JSON property and no getter, so it is reachable only
 * through getReferencedConfigurations.
 */
package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.core.CheckInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An analysis group of a configuration template: the checks of the group and their configuration items. */
public class AnalysisGroupDescriptor {

	/** The name. */
	@JsonProperty("name")
	private final String name;

	/** The configuration items. */
	@JsonProperty("configurationItems")
	private final List<ConfigurationItemBase> configurationItems = new ArrayList<>();

	/** The checks whose findings the group holds. */
	private final List<CheckInfo> checks = new ArrayList<>();

	/** Constructor. */
	public AnalysisGroupDescriptor(String name) {
		// Both lists start empty, and a group without checks yields an empty list of
		// configurations.
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the configuration items. */
	public List<ConfigurationItemBase> getConfigurationItems() {
		return configurationItems;
	}

	/** Adds a check with its finding descriptor. */
	public void addCheck(CheckInfo check, FindingDescriptor descriptor) {
		// The check and its descriptor are appended in one step, so every added check has its
		// finding descriptor among the configuration items.
		checks.add(check);
		configurationItems.add(descriptor);
	}

	/** Returns the analyses the group configures; the group's checks run with any tool selection. */
	public List<AnalysisConfigurationBase> getReferencedConfigurations(Collection<EAnalysisTool> tools) {
		// A new wrapper is made for each check on every call, in the order the checks were added.
		List<AnalysisConfigurationBase> configurations = new ArrayList<>();
		for (CheckInfo check : checks) {
			configurations.add(new CheckConfiguration(check));
		}
		return configurations;
	}

	/** The configuration of a check. */
	private static class CheckConfiguration extends AnalysisConfigurationBase {

		/** The check. */
		private final CheckInfo check;

		/** Constructor. */
		private CheckConfiguration(CheckInfo check) {
			this.check = check;
		}

		/** {@inheritDoc} */
		@Override
		public String getName() {
			// The name comes straight from the CheckInfo, so two wrappers of the same check report
			// the same name.
			return check.getName();
		}
	}
}
