package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/** An analysis profile: the languages a project is analyzed in and the tools applied, shared between projects. */
public class AnalysisProfile extends NamedConfigurableObjectBase {

	/** The names of the languages that are analyzed. */
	@JsonProperty("languages")
	private List<String> languages = new ArrayList<>();

	/** The analysis tools that are applied. */
	@JsonProperty("tools")
	private List<EAnalysisTool> tools = new ArrayList<>();

	/** Returns the names of the languages that are analyzed. */
	public List<String> getLanguages() {
		return languages;
	}

	/** Returns the analysis tools that are applied. */
	public List<EAnalysisTool> getTools() {
		return tools;
	}
}
