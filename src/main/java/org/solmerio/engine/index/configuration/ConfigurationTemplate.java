/*
 * Serializable template of the languages and tools, plus the analysis groups and quality
 * indicators built for them. The lists are handed out live by the getters, and ConfigRegistry
 * fills the groups through getAnalysisGroups().add, so anyone holding the template can change it.
 */
package org.solmerio.engine.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/** The template of an analysis profile for languages and tools: the analysis groups a profile can configure. */
public class ConfigurationTemplate {

	/** The languages. */
	@JsonProperty("languages")
	private final Set<ELanguage> languages;

	/** The tools. */
	@JsonProperty("tools")
	private final Set<EAnalysisTool> tools;

	/** The analysis groups. */
	@JsonProperty("analysisGroups")
	private final List<AnalysisGroupDescriptor> analysisGroups = new ArrayList<>();

	/** The quality indicators, as the profile that the template is set up from groups its analysis groups. */
	@JsonProperty("qualityIndicators")
	private final List<QualityIndicatorTemplate> qualityIndicators = new ArrayList<>();

	/** Constructor. */
	public ConfigurationTemplate(Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// The sets are kept as passed, without a copy; ConfigRegistry passes new EnumSets.
		this.languages = languages;
		this.tools = tools;
	}

	/** Returns the analysis groups. */
	public List<AnalysisGroupDescriptor> getAnalysisGroups() {
		return analysisGroups;
	}

	/** Returns the quality indicators. */
	public List<QualityIndicatorTemplate> getQualityIndicators() {
		return qualityIndicators;
	}

	/** Returns the analysis group with the name, or null. */
	public AnalysisGroupDescriptor getAnalysisGroup(String name) {
		// Returns the first group whose name matches exactly, so group names must stay unique for
		// the lookup to find the intended group.
		for (AnalysisGroupDescriptor group : analysisGroups) {
			if (group.getName().equals(name)) {
				return group;
			}
		}
		return null;
	}
}
