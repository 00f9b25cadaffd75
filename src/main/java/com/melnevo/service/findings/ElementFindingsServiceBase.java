/*
 * Shared pipeline for element-based finding services: read tracked findings for a path, filter,
 * sort, cut out the requested page, update death commits, and optionally adjust locations for
 * pretty printing. Non-recursive reads look up a single path in the tracked findings index after
 * removing any architecture prefix, while recursive reads go through getFindingsRecursive. Each
 * step reads the index at the history option resolved from the filter settings' commit.
 * applyLegacyType turns a result into a response as an export download, as the counted wrapper, or
 * as the bare list.
 */
package com.melnevo.service.findings;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.findings.options.LegacyFindingResponseFormatOptions;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Implements common functionality shared by various element based finding services.
 */
public class ElementFindingsServiceBase extends FilteredFindingsServiceBase {

	/** Returns filtered and pretty printed findings as requested. */
	protected FindingsWithCount retrieveFindingsAndApplyFilters(UniformPath uniformPath, boolean recursive,
			FindingsFilterSettings findingsFilterSettings, FindingSortOptions sortOptions,
			FindingsPaginationOptions paginationOptions, boolean pretty)
			throws ServiceException, StorageException {

		// Filtering, sorting and paging finish before pretty printing, so pretty printing only
		// touches findings already on the selected page.
		FindingsWithCount selectedFindings = retrieveFilteredAndSortedFindings(uniformPath, recursive,
				findingsFilterSettings, sortOptions, paginationOptions);

		if (pretty) {
			HistoryAccessOption historyAccessOption = determineHistoryOption(findingsFilterSettings.getCommit());
			// Findings without an adjusted location are dropped here, so after pretty printing the
			// list can hold fewer findings than the page that was selected.
			selectedFindings.setFindings(prettyPrintAdjustFindings(selectedFindings.getFindings(), uniformPath,
					historyAccessOption));
		}
		return selectedFindings;
	}

	/** Returns the query response in the legacy format. */
	protected Response applyLegacyType(FindingsWithCount findingsWithCount,
			LegacyFindingResponseFormatOptions responseFormat) throws StorageException {

		// An export format takes precedence over the wrapped-in-count flag; only without one does
		// the flag choose between the counted wrapper and the bare list.
		if (responseFormat.getExportFormat() != null) {
			return responseFormat.getExportFormat()
					.createFindingsExportDownload(findingsWithCount.getFindings(),
							BaseUrlOption.getBaseUrl(getGlobalStorageSystem()), getServiceInfo().getProjectId());
		} else if (responseFormat.isWrappedInCount()) {
			return Response.ok(findingsWithCount).build();
		} else {
			return Response.ok(findingsWithCount.getFindings()).build();
		}
	}

	/** Returns selected findings. */
	protected List<TrackedFinding> retrieveFindings(UniformPath uniformPath, boolean recursive,
			UnresolvedCommitDescriptor commit) throws StorageException {

		if (recursive) {
			// Recursive lookups take the path as a string and do not pass through the architecture
			// prefix removal used below.
			return getFindingsRecursive(uniformPath.toString(), determineHistoryOption(commit));
		}

		TrackedFindingsIndex index = openProjectIndex(TrackedFindingsIndex.class, determineHistoryOption(commit));
		// The architecture prefix is removed so that the lookup matches the path under which the
		// index stores the findings.
		List<TrackedFinding> findings = index
				.getValue(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath));

		// A path with no index entry yields a new empty list, so callers never receive null.
		if (findings == null) {
			return new ArrayList<>();
		}
		return findings;
	}

	/** Retrieve filtered and sorted findings. */
	private FindingsWithCount retrieveFilteredAndSortedFindings(UniformPath uniformPath, boolean recursive,
			FindingsFilterSettings findingsFilterSettings, FindingSortOptions sortOptions,
			FindingsPaginationOptions paginationOptions)
			throws StorageException {

		List<TrackedFinding> findings = retrieveFindings(uniformPath, recursive, findingsFilterSettings.getCommit());
		FindingsWithCount filteredFindings = filterFindings(uniformPath, findings, findingsFilterSettings, true);
		// Sorting happens in place before paging, so each page is cut from the fully sorted list
		// rather than sorted afterwards.
		FindingsSortUtils.sortFindings(filteredFindings.getFindings(), sortOptions);
		filteredFindings.setFindings(paginationOptions.selectFindingsRange(filteredFindings.getFindings()));

		HistoryAccessOption historyAccessOption = determineHistoryOption(findingsFilterSettings.getCommit());
		// Death commits are updated only for findings on the selected page, which keeps this work
		// bounded by the page size.
		updateDeathCommits(filteredFindings.getFindings(), historyAccessOption);
		return filteredFindings;
	}

	/**
	 * Adjust findings for pretty printing. Findings for which no location could be found are filtered out.
	 */
	private ArrayList<TrackedFinding> prettyPrintAdjustFindings(List<TrackedFinding> findings, UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {
		// One adjuster is built per request for the given path and history point, and every
		// finding is passed through it.
		LocationAdjuster adjuster = TokenElementService.getPrettyPrintingAdjuster(uniformPath, historyAccessOption,
				getProjectStorageSystem());
		ArrayList<TrackedFinding> adjustedFindings = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			ElementLocation adjustedLocation = adjuster.adjustLocation(finding.getLocation());
			if (adjustedLocation != null) {
				// The finding object is changed in place, so the adjusted location replaces the
				// stored one in the returned result.
				finding.setLocation(adjustedLocation);
				adjustedFindings.add(finding);
			}
		}
		return adjustedFindings;
	}
}
