/*
 * Collects the basic filters of a finding list in two ways: JAX-RS injects the annotated fields
 * from query parameters, or the second constructor reads the same parameters by hand from a legacy
 * HttpQuery. FindingDeltaCalculator and FindingFilterUtils read the values through the getters.
 * Only the legacy constructor fills the regex and the hidden assessments, since those fields carry
 * no query annotation.
 */
package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The basic filters of a finding list or delta, read from the query: the commit, the blacklist
 * option and the category/group filters ("category" or "category/group"; inverted with invert); a
 * legacy query also gives a message regex ("regex") and the assessments to hide ("assessment-filters").
 */
public class BasicFindingsFilterSettings {

	/** The commit to read at; null for the head of the default branch. */
	@QueryParam("t")
	protected UnresolvedCommitDescriptor commit;

	/** Which findings to show with respect to the blacklist. */
	@QueryParam("blacklisted")
	@DefaultValue("EXCLUDED")
	protected EBlacklistingOption blacklistingOption = EBlacklistingOption.EXCLUDED;

	/** The category or "category/group" filters. */
	@QueryParam("filter")
	protected List<String> filters = new ArrayList<>();

	/** If true, the filters name what is shown; else what is hidden. */
	@QueryParam("invert")
	protected boolean invertFilter;

	/** The regex that the message of a shown finding contains (legacy query only); none if null. */
	protected String regex;

	/** The assessments of the hidden findings (legacy query only). */
	protected List<ETrafficLightColor> hiddenAssessments = new ArrayList<>();

	/** Constructor with the defaults. */
	public BasicFindingsFilterSettings() {
		// defaults
	}

	/** Constructor reading the same parameters from a legacy query. */
	public BasicFindingsFilterSettings(HttpQuery query) {
		String blacklisted = query.getStringParameter("blacklisted");
		// Without the parameter, the field keeps its EXCLUDED default.
		if (blacklisted != null) {
			// The name is upper-cased first, so "only" selects ONLY; a name that matches no
			// constant makes valueOf throw IllegalArgumentException.
			blacklistingOption = EBlacklistingOption.valueOf(blacklisted.toUpperCase());
		}
		// A missing parameter gives an empty array and so no filters; copying into an ArrayList
		// makes the list growable, which the fixed-size list of Arrays.asList would not be.
		filters = new ArrayList<>(Arrays.asList(query.getParameters().getOrDefault("filter", new String[0])));
		invertFilter = query.getBooleanParameter("invert");
		regex = query.getStringParameter("regex");
		// Each value is upper-cased, so "red" becomes RED; an unknown value is turned into a
		// JAX-RS BadRequestException (HTTP 400) that names the value.
		for (String assessment : query.getParameters().getOrDefault("assessment-filters", new String[0])) {
			try {
				hiddenAssessments.add(ETrafficLightColor.valueOf(assessment.toUpperCase()));
			} catch (IllegalArgumentException e) {
				throw new BadRequestException("Unknown assessment: " + assessment);
			}
		}
	}

	/** Returns the commit; null for the head of the default branch. */
	public UnresolvedCommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the blacklist option. */
	public EBlacklistingOption getBlacklistingOption() {
		return blacklistingOption;
	}

	/** Returns the category or "category/group" filters. */
	public List<String> getFilters() {
		// Returns the live list, not a copy, so changes by callers alter these settings.
		return filters;
	}

	/** Returns whether the filters name what is shown. */
	public boolean isInvertFilter() {
		return invertFilter;
	}

	/** Returns the regex that the messages of shown findings contain, or null. */
	public String getRegex() {
		return regex;
	}

	/** Returns the assessments of the hidden findings. */
	public List<ETrafficLightColor> getHiddenAssessments() {
		// Stays empty unless the legacy constructor filled it.
		return hiddenAssessments;
	}
}
