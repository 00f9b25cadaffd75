package com.melnevo.service.audit;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.regex.Pattern;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Model for query parameters for redundant literal queries. */
public class RedundantLiteralQueryOptions {

	/** Uniform path query param name */
	public static final String UNIFORM_PATH = "uniform-path";

	/** Min literal size query param name */
	public static final String MIN_LITERAL_SIZE = "min-literal";

	/** Min occurrences query param name */
	public static final String MIN_OCCURRENCES = "min-occurrences";

	/** Local scope metric query param name */
	public static final String LOCAL_SCOPE_METRIC = "local-scope-metric";

	/** Regex to include literals query param name */
	public static final String INCLUDE_REGEX_PARAMETER_NAME = "include-regex";

	/** Regex to exclude literals query param name */
	public static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";

	/** Regex to include all literals: Default value when no include regex is passed. */
	private static final String DEFAULT_INCLUDE_REGEX = ".*";

	/** The root element for which redundant literal metrics are obtained */
	@Parameter(description = "The sub path")
	@QueryParam(UNIFORM_PATH)
	private UniformPath uniformPath;

	/** The minimum size of the literal */
	@Parameter(description = "The minimum size of the literal")
	@QueryParam(MIN_LITERAL_SIZE)
	private int minLiteralSize;

	/** The minimum count of the literal */
	@Parameter(description = "The minimum occurrences of the literal")
	@QueryParam(MIN_OCCURRENCES)
	private int minOccurrences;

	/** Flag to count literal occurrences locally */
	@Parameter(description = "Constraint metric to local scope.")
	@QueryParam(LOCAL_SCOPE_METRIC)
	private boolean localScopeMetric;

	/** Includes literals that match the given Java regex. */
	@Parameter(description = "Regex to include literals.")
	@QueryParam(INCLUDE_REGEX_PARAMETER_NAME)
	@DefaultValue(DEFAULT_INCLUDE_REGEX)
	private Pattern includeRegex;

	/** Excludes literals that match the given Java regex. */
	@Parameter(description = "Regex to exclude literals.")
	@QueryParam(EXCLUDE_REGEX_PARAMETER_NAME)
	private Pattern excludeRegex;

	/**
	 * Get the {@link UniformPath} to the redundant literal metrics root element.
	 */
	public UniformPath getPath() {
		// Null when the query has no uniform-path parameter, since no default is declared.
		return uniformPath;
	}

	/**
	 * Get the minimum size of the literal.
	 */
	public int getMinLiteralSize() {
		// Zero when the parameter is absent, because JAX-RS injects the primitive default for a
		// missing int.
		return minLiteralSize;
	}

	/**
	 * Get the minimum count of the literal.
	 */
	public int getMinOccurrences() {
		// Zero when the parameter is absent, as for the minimum literal size.
		return minOccurrences;
	}

	/**
	 * Returns true if literals should be counted for local scope.
	 */
	public boolean isLocalScopeMetric() {
		// False when the parameter is absent.
		return localScopeMetric;
	}

	/**
	 * Returns the regex used to include literals.
	 */
	public Pattern getIncludeRegex() {
		// Not null when built from a request: a missing parameter falls back to ".*", which
		// matches any literal.
		return includeRegex;
	}

	/**
	 * Returns the regex used to exclude literals.
	 */
	public Pattern getExcludeRegex() {
		// Null when the parameter is absent, because no default is declared. Callers must handle a
		// missing exclude pattern.
		return excludeRegex;
	}
}
