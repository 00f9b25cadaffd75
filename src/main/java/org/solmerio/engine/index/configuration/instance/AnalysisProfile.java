package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** An analysis profile: the languages a project is analyzed in and the tools applied, shared between projects. */
public class AnalysisProfile extends NamedConfigurableObjectBase {

	/** The names of the languages that are analyzed. */
	@JsonProperty("languages")
	private List<String> languages = new ArrayList<>();

	/** The quality indicators with their analysis groups. */
	@JsonProperty("qualityIndicators")
	private List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** Returns the names of the languages that are analyzed. */
	public List<String> getLanguages() {
		return languages;
	}

	/** Returns the quality indicators with their analysis groups. */
	public List<QualityIndicator> getQualityIndicators() {
		return qualityIndicators;
	}
}
