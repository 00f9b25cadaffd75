/*
 * Provides the finding-list filters used by the finding services and FindingDeltaCalculator. Each
 * filter returns the input list itself when its filter is unset, and otherwise a new list that
 * keeps the original order. compile is shared by the regex filters and by FindingDeltaCalculator.
 * It turns a missing regex into null and a malformed one into a bad request.
 */
package com.melnevo.index.findings.calculation;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.task.TaskIndex;

/** The filters of finding lists. Each returns a new list and keeps the order. */
public class FindingFilterUtils {

	/**
	 * Filters by the "category" and "category/group" filters of the settings: without invert they
	 * name what is hidden, with invert what is shown.
	 */
	public static List<TrackedFinding> filterByCategoryAndGroups(List<TrackedFinding> findings,
			BasicFindingsFilterSettings settings) {
		List<String> filters = settings.getFilters();
		if (filters.isEmpty()) {
			// With no filters the same list is returned unchanged, even when invert is set.
			return findings;
		}
		return CollectionUtils.filter(findings, finding -> {
			// A finding matches when its category name or its "category/group" name is among the
			// filters.
			boolean matches = filters.contains(finding.getCategoryName())
					|| filters.contains(finding.getQualifiedGroupName());
			// Without invert, matches are dropped; with invert, only matches stay. For example,
			// with filters [A], invert false hides the findings of category A, and invert true
			// keeps only them.
			return matches == settings.isInvertFilter();
		});
	}

	/** Keeps the findings with one of the assessments of the settings; all if none is given. */
	public static List<TrackedFinding> filterByAssessment(List<TrackedFinding> findings,
			FindingsFilterSettings settings) {
		// An empty assessment list means no filter.
		if (settings.getAssessmentFilters().isEmpty()) {
			return findings;
		}
		return CollectionUtils.filter(findings,
				finding -> settings.getAssessmentFilters().contains(finding.getAssessment()));
	}

	/** Keeps the findings whose message contains the regex of the settings; all if none is given. */
	public static List<TrackedFinding> filterByRegex(List<TrackedFinding> findings, FindingsFilterSettings settings) {
		Pattern pattern = compile(settings.getMessageRegex());
		if (pattern == null) {
			return findings;
		}
		// find matches anywhere in the message, so regex "null" keeps any message that contains
		// that word.
		return CollectionUtils.filter(findings, finding -> pattern.matcher(finding.getMessage()).find());
	}

	/** Keeps the findings that belong to a task, if the settings ask for it. */
	public static List<TrackedFinding> filterTaskRelatedFindings(List<TrackedFinding> findings, TaskIndex taskIndex,
			FindingsFilterSettings settings) throws StorageException {
		// With the option off, no task is read at all.
		if (!settings.isOnlyTaskFindings()) {
			return findings;
		}
		// The finding ids of all tasks are collected into a set once, so each finding costs one
		// set lookup.
		Set<String> taskFindingIds = new HashSet<>();
		for (Task task : taskIndex.getAllTasks()) {
			taskFindingIds.addAll(task.getFindingIds());
		}
		return CollectionUtils.filter(findings, finding -> taskFindingIds.contains(finding.getId()));
	}

	/** Keeps the blacklisted findings whose rationale contains the regex; all findings if none is given. */
	public static List<TrackedFinding> filterByBlacklistRationale(List<TrackedFinding> findings, String rationaleRegex,
			PairList<String, FindingBlacklistInfo> blacklist) {
		// Without a regex, all findings are kept, blacklisted or not.
		Pattern pattern = compile(rationaleRegex);
		if (pattern == null) {
			return findings;
		}
		Map<String, FindingBlacklistInfo> infos = blacklist.toMap();
		return CollectionUtils.filter(findings, finding -> {
			FindingBlacklistInfo info = infos.get(finding.getId());
			// When a regex is given, a finding that is not on the blacklist, or whose rationale is
			// null, is always dropped.
			return info != null && info.getRationale() != null && pattern.matcher(info.getRationale()).find();
		});
	}

	/** Keeps the findings whose qualified group name is one of the settings'; all if none is given. */
	public static List<TrackedFinding> filterFindingsByQualifiedName(List<TrackedFinding> findings,
			FindingsFilterSettings settings) {
		// An empty list of names means no filter.
		if (settings.getQualifiedNames().isEmpty()) {
			return findings;
		}
		return CollectionUtils.filter(findings,
				finding -> settings.getQualifiedNames().contains(finding.getQualifiedGroupName()));
	}

	/** Returns the pattern of the regex, null for none; a wrong regex is a bad request. */
	static Pattern compile(String regex) {
		// Null and empty are both treated as no regex.
		if (regex == null || regex.isEmpty()) {
			return null;
		}
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			// The syntax error becomes a JAX-RS BadRequestException (HTTP 400) that names the
			// regex.
			throw new BadRequestException("Invalid regular expression: " + regex);
		}
	}
}
