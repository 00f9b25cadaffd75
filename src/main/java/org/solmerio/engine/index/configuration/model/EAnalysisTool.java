/*
 * Lists the analysis tools whose results a profile can include. Each tool has a display name, a
 * web page, a category and the languages its results cover. isAvailableAndSupportsOneOf answers
 * whether those languages overlap the requested ones. Only CUSTOM belongs to
 * CUSTOM_FINDINGS_TOOLS.
 */
package org.solmerio.engine.index.configuration.model;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** The analysis tools whose results an analysis profile can include. */
public enum EAnalysisTool {

	/** The server's own analysis (the checks of the check registry). */
	MELNEVO("Melnevo", "https://melnevo.com", EAnalysisToolCategory.INTERNAL, EnumSet.allOf(ELanguage.class)),

	/** abaplint, a linter for ABAP. */
	ABAPLINT("abaplint", "https://abaplint.org", EAnalysisToolCategory.LINTER, EnumSet.of(ELanguage.ABAP)),

	/** Findings uploaded from any tool, described by external findings descriptions. */
	CUSTOM("Custom findings", "https://melnevo.com", EAnalysisToolCategory.CUSTOM, EnumSet.allOf(ELanguage.class)),

	/** Metrics uploaded from any tool, described by external metric descriptions. */
	CUSTOM_METRICS("Custom metrics", "https://melnevo.com", EAnalysisToolCategory.CUSTOM,
			EnumSet.allOf(ELanguage.class)),

	/** The PL/SQL hierarchical profiler (DBMS_HPROF), whose results give test coverage. */
	PLSQL_HPROF("PL/SQL Hierarchical Profiler", "https://docs.oracle.com", EAnalysisToolCategory.PROFILER,
			Collections.emptySet()),

	/** The JavaScript profiler, whose Istanbul coverage of generated files is mapped back with uploaded source maps. */
	JAVASCRIPT_PROFILER("CQSE JavaScript Profiler", "https://melnevo.com", EAnalysisToolCategory.PROFILER,
			EnumSet.of(ELanguage.JAVASCRIPT));

	/** The tools whose findings can be described as custom external findings. */
	public static final Set<EAnalysisTool> CUSTOM_FINDINGS_TOOLS = EnumSet.of(CUSTOM);

	/** The name shown to users. */
	private final String name;

	/** The tool's web page. */
	private final String url;

	/** The category. */
	private final EAnalysisToolCategory category;

	/** The languages whose code the tool's results are about; empty if the server has none of them. */
	private final Set<ELanguage> languages;

	/** Constructor. */
	EAnalysisTool(String name, String url, EAnalysisToolCategory category, Set<ELanguage> languages) {
		this.name = name;
		this.url = url;
		this.category = category;
		// The language set is stored as passed, without a copy, and no getter hands it out.
		// PLSQL_HPROF gets an empty set here.
		this.languages = languages;
	}

	/** Returns the name shown to users. */
	public String getName() {
		return name;
	}

	/** Returns the tool's web page. */
	public String getUrl() {
		return url;
	}

	/** Returns the category. */
	public EAnalysisToolCategory getCategory() {
		return category;
	}

	/** Returns whether the tool can be used and supports at least one of the languages. */
	public boolean isAvailableAndSupportsOneOf(Collection<ELanguage> requestedLanguages) {
		// The result is true when the two collections share at least one language. For example,
		// ABAPLINT with [ABAP, JAVA] gives true, and with [JAVA] gives false. An empty request, or
		// PLSQL_HPROF with its empty set, always gives false.
		return !Collections.disjoint(languages, requestedLanguages);
	}
}
