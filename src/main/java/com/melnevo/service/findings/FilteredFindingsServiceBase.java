/*
 * Narrows a list of tracked findings for a path through a fixed chain of filters: baseline,
 * optional category and group, assessment, regex, task relation, blacklist, blacklist rationale
 * and qualified name. Each step replaces the working list with the result of the previous one. The
 * baseline step uses getFindingsRecursive to read the findings present at the baseline timestamp,
 * and it can re-add rejected findings that lie in changed code. The blacklist step supplies the
 * counts returned alongside the final list. The cache annotation ties responses to the analysis
 * state, the request and the last change of the blacklist index, so a blacklist edit yields a new
 * ETag.
 */
package com.melnevo.service.findings;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.findings.calculation.FindingFilterUtils;
import com.melnevo.index.findings.calculation.FindingsBlacklistFilter;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class containing methods needed for processing request for findings and
 * filtering them.
 */
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		FindingBlacklistIndexLastChangeContributor.class })
public abstract class FilteredFindingsServiceBase extends ApiBase {

	/** Returns the results after applying the provided filters. */
	protected FindingsWithCount filterFindings(UniformPath uniformPath, List<TrackedFinding> findings,
			FindingsFilterSettings filterSettings, boolean applyCategoryFilter) throws StorageException {
		List<TrackedFinding> filteredFindings = findings;
		// The result is a new list even when no baseline is set, so later steps never receive the
		// caller's list object directly.
		filteredFindings = filterByBaseline(uniformPath,  filteredFindings, filterSettings);
		
		// Callers pass false to keep findings of every category and group.
		if(applyCategoryFilter) {
			filteredFindings = FindingFilterUtils.filterByCategoryAndGroups(filteredFindings , filterSettings);
		}
		
		filteredFindings = FindingFilterUtils.filterByAssessment(filteredFindings , filterSettings);
		filteredFindings = FindingFilterUtils.filterByRegex(filteredFindings , filterSettings);
		filteredFindings = FindingFilterUtils.filterTaskRelatedFindings(filteredFindings , openProjectIndex(TaskIndex.class, null),
				filterSettings);
		
		// The counts are taken here, before the rationale and qualified-name filters, so they
		// describe the list after blacklisting and not the final list returned below.
		FindingsWithCount findingsWithBlacklistCount = applyBlacklistFilter(filteredFindings, filterSettings);
		filteredFindings = findingsWithBlacklistCount.getFindings();
		HistoryAccessOption historyAccessOption = determineHistoryOption(filterSettings.getCommit());
		// The blacklist is read a second time for the same history option that
		// applyBlacklistFilter used, and that copy feeds the rationale filter.
		filteredFindings= FindingFilterUtils.filterByBlacklistRationale(filteredFindings , filterSettings.getBlacklistRationaleFilter(),
				FindingsBlacklistFilter.getBlacklist(getProjectStorageSystem(), historyAccessOption)) ;
	
		filteredFindings = FindingFilterUtils.filterFindingsByQualifiedName(filteredFindings, filterSettings);

		return new FindingsWithCount(filteredFindings, findingsWithBlacklistCount.getNonBlacklistedFindingsCount(),
				findingsWithBlacklistCount.getToleratedFindingsCount(),
				findingsWithBlacklistCount.getFalsePositivesCount());
	}

	/**
	 * Removes findings existing at the baseline timestamp and, if
	 * includeChangedCodeFindings is enabled, adds findings in changed code.
	 * 
	 * @param uniformPath    path to search findings for.
	 * @param filterSettings holds the baseline as TimestampReference
	 * @throws StorageException
	 */
	private List<TrackedFinding> filterByBaseline(UniformPath uniformPath, List<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) throws StorageException {
		// A result of -1 means no baseline applies, and the method then returns an unchanged copy
		// of the input.
		long baselineTimestamp = filterSettings.getBaseline().resolve(getProjectStorageSystem());
		if (baselineTimestamp == -1) {
			return new ArrayList<>(findings);
		}

		// The baseline findings are read on the branch of the requested commit, but at the
		// baseline timestamp rather than at that commit.
		String branch = determineHistoryOption(filterSettings.getCommit()).getBranchName();
		Set<String> findingsAtBaseline = getFindingsRecursive(uniformPath.toString(),
				HistoryAccessOption.readTimestamp(branch, baselineTimestamp)).stream().map(TrackedFinding::getId)
				.collect(Collectors.toSet());
		List<TrackedFinding> baselineRejected = new ArrayList<>();
		List<TrackedFinding> baselinedFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			// A finding is kept only if it was born strictly after the baseline and its ID was not
			// already present at the baseline. For example, with a baseline of 1000, a finding
			// born at 1200 whose ID is absent is kept. A finding born at 1200 whose ID existed at
			// 1000 is rejected as reincarnated, and so is one born at 1000 or at 900.
			boolean isReincarnatedFinding = findingsAtBaseline.contains(finding.getId());
			if (finding.getBirthCommit().getTimestamp() > baselineTimestamp && !isReincarnatedFinding) {
				baselinedFindings.add(finding);
			} else {
				baselineRejected.add(finding);
			}
		}

		// Rejected findings are checked again, and those lying in code changed since the baseline
		// are appended after the kept ones.
		if (filterSettings.isIncludeChangedCodeFindings()) {
			CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class,
					determineHistoryOption(filterSettings.getCommit()));
			baselinedFindings
					.addAll(codeChangeIndex.reduceToFindingsInChangedCode(baselineRejected, baselineTimestamp));
		}
		return baselinedFindings;
	}

	/**
	 * Retrieves the list of all findings in or below provided uniform path.
	 */
	protected List<TrackedFinding> getFindingsRecursive(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Findings arrive grouped per path. They are flattened in pair order and the path keys are
		// dropped.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyAccessOption, uniformPath);
		List<TrackedFinding> findings = new ArrayList<>();
		for (Pair<String, List<TrackedFinding>> pair : findingsByPath) {
			findings.addAll(pair.getSecond());
		}
		return findings;
	}

	/**
	 * Updates the death commits of the given {@link TrackedFinding}s.
	 */
	protected void updateDeathCommits(List<TrackedFinding> findings, HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (historyAccessOption.isReadHead()) {
			// if we read the HEAD we already know that the death commits are null.
			return;
		}
		// For a non-HEAD read, the findings are looked up at the head of the same branch, so their
		// death commits reflect the latest state of that branch.
		String branchName = historyAccessOption.getBranchName();
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branchName);
		openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead).updateDeathCommits(findings);
	}

	/**
	 * Applies the blacklist filter according to the provided filter settings.
	 */
	private FindingsWithCount applyBlacklistFilter(List<TrackedFinding> findings,
			FindingsFilterSettings filterSettings) throws StorageException {

		// The blacklist entries are read at the history option of the settings' commit. The
		// filter's result carries both the remaining findings and the counts that filterFindings
		// passes on.
		PairList<String, FindingBlacklistInfo> blackListedEntries = FindingsBlacklistFilter
				.getBlacklist(getProjectStorageSystem(), determineHistoryOption(filterSettings.getCommit()));
		FindingsBlacklistFilter findingsBlacklistFilter = new FindingsBlacklistFilter(
				filterSettings.getBlacklistingOption(), blackListedEntries);
		return findingsBlacklistFilter.applyBlacklistFilter(findings);
	}
}
