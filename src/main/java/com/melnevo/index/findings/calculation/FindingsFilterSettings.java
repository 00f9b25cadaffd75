/*
 * Adds further query filters to the basic ones; JAX-RS binds them, and FindingFilterUtils reads
 * them through the getters. The baseline string is only wrapped in a BaselineReference, which
 * resolves it to a timestamp when a storage system is passed to resolve. Each list or regex getter
 * returns null or an empty list when its filter is unset, and the filters then keep everything.
 */
package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * All filters of a finding list: the basic ones plus a baseline (a timestamp or the name of a
 * stored baseline), findings in changed code, assessments, a message regex, blacklist rationale,
 * qualified group names and the findings of tasks.
 */
public class FindingsFilterSettings extends BasicFindingsFilterSettings {

	/** The baseline: a timestamp in milliseconds or the name of a stored baseline; empty for none. */
	@QueryParam("baseline")
	private String baseline;

	/** Whether findings of the baseline in code changed since then are kept. */
	@QueryParam("include-changed-code-findings")
	private boolean includeChangedCodeFindings;

	/** The assessments shown; all if empty. */
	@QueryParam("assessment")
	private List<ETrafficLightColor> assessmentFilters = new ArrayList<>();

	/** A regular expression that the message must contain; none if empty. */
	@QueryParam("regex")
	private String messageRegex;

	/** A regular expression that the blacklist rationale must contain; none if empty. */
	@QueryParam("blacklist-rationale")
	private String blacklistRationaleFilter;

	/** The qualified group names ("category/group") shown; all if empty. */
	@QueryParam("qualified-name")
	private List<String> qualifiedNames = new ArrayList<>();

	/** Whether only findings that belong to a task are shown. */
	@QueryParam("only-task-findings")
	private boolean onlyTaskFindings;

	/** Returns the baseline reference. */
	public BaselineReference getBaseline() {
		// Returns a new reference on each call; resolving needs a storage system, so it is
		// deferred to resolve.
		return new BaselineReference(baseline);
	}

	/** Returns whether findings of the baseline in changed code are kept. */
	public boolean isIncludeChangedCodeFindings() {
		return includeChangedCodeFindings;
	}

	/** Returns the assessments shown. */
	public List<ETrafficLightColor> getAssessmentFilters() {
		return assessmentFilters;
	}

	/** Returns the message regex, or null. */
	public String getMessageRegex() {
		return messageRegex;
	}

	/** Returns the blacklist rationale regex, or null. */
	public String getBlacklistRationaleFilter() {
		return blacklistRationaleFilter;
	}

	/** Returns the qualified group names shown. */
	public List<String> getQualifiedNames() {
		return qualifiedNames;
	}

	/** Returns whether only findings of tasks are shown. */
	public boolean isOnlyTaskFindings() {
		return onlyTaskFindings;
	}

	/** A baseline as given: a timestamp or the name of a stored baseline. */
	public static class BaselineReference {

		/** The value as given, or null. */
		private final String value;

		/** Constructor. */
		public BaselineReference(String value) {
			this.value = value;
		}

		/** Returns the timestamp of the baseline, or -1 if none is given or the name is unknown. */
		public long resolve(CommitResolvingStorageSystem storageSystem) throws StorageException {
			// A null or empty value returns -1, meaning no baseline.
			if (value == null || value.isEmpty()) {
				return -1;
			}
			// A value made only of digits is always taken as a timestamp, so "123" resolves to 123
			// and a baseline whose name is all digits is never looked up; a digit string too long
			// for a long makes parseLong throw NumberFormatException.
			if (value.matches("\\d+")) {
				return Long.parseLong(value);
			}
			// Any other value is looked up by name in the BaselineIndex, which is opened with a
			// null access option.
			BaselineInfo info = storageSystem.openProjectIndex(BaselineIndex.class, null).getValue(value);
			if (info == null) {
				// An unknown name also returns -1, the same as no baseline, so callers cannot tell
				// the two apart.
				return -1;
			}
			return info.getTimestamp();
		}
	}
}
