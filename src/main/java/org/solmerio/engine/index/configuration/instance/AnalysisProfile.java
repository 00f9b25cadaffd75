/*
 * Profile data that Jackson reads into three lists. The language and tool getters return new
 * EnumSets, so duplicates in the stored lists collapse and callers' changes do not reach the
 * profile. The quality indicators, by contrast, are returned live.
 */
package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** An analysis profile: the languages a project is analyzed in and the tools applied, shared between projects. */
public class AnalysisProfile extends NamedConfigurableObjectBase {

	/** The languages that are analyzed. */
	@JsonProperty("languages")
	private List<ELanguage> languages = new ArrayList<>();

	/** The tools whose results are included. */
	@JsonProperty("tools")
	private List<EAnalysisTool> tools = new ArrayList<>();

	/** The quality indicators with their analysis groups. */
	@JsonProperty("qualityIndicators")
	private List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** Returns the languages that are analyzed. */
	public Set<ELanguage> getLanguages() {
		// A list naming one language twice gives a set holding it once, in enum order.
		EnumSet<ELanguage> set = EnumSet.noneOf(ELanguage.class);
		set.addAll(languages);
		return set;
	}

	/** Returns the tools whose results are included. */
	public Set<EAnalysisTool> getTools() {
		// Same conversion as for the languages.
		EnumSet<EAnalysisTool> set = EnumSet.noneOf(EAnalysisTool.class);
		set.addAll(tools);
		return set;
	}

	/** Returns the quality indicators with their analysis groups. */
	public List<QualityIndicator> getQualityIndicators() {
		// The live list: changes made to it change the profile.
		return qualityIndicators;
	}
}
