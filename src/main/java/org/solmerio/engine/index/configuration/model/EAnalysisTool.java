package org.solmerio.engine.index.configuration.model;

import java.util.EnumSet;
import java.util.Set;

/** The analysis tools whose results an analysis profile can use. */
public enum EAnalysisTool {

	/** The server's own analysis. */
	MELNEVO("Melnevo"),

	/** Findings from a custom external tool, described by external findings descriptions. */
	CUSTOM("Custom findings"),

	/** Metrics from a custom external tool, described by external metric descriptions. */
	CUSTOM_METRICS("Custom metrics"),

	/** The abaplint linter. */
	ABAPLINT("abaplint"),

	/** The PL/SQL hierarchical profiler. */
	PLSQL_HPROF("PL/SQL Hierarchical Profiler");

	/** The tools whose findings can be described as custom external findings. */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = EnumSet.of(CUSTOM);

	/** The readable name. */
	private final String name;

	/** Constructor. */
	EAnalysisTool(String name) {
		this.name = name;
	}

	/** Returns the readable name. */
	public String getName() {
		return name;
	}
}
