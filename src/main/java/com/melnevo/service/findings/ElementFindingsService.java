/*
 * Serves finding queries for a project under a list path by delegating to the filtering, sorting,
 * paging and pretty-printing pipeline of its base class. The plain and counted list calls share
 * one retrieval and differ only in whether the total count is kept. Lookups by id bypass that
 * pipeline and read the id index at the history point resolved from the given commit. Export
 * requests run the pipeline recursively over every page without pretty printing and hand the
 * findings to the requested export format.
 */
package com.melnevo.service.findings;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.findings.options.FindingsExportRequestOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Returns findings for elements.
 */
@Path("api/projects/{project}/findings/list")
public class ElementFindingsService extends ElementFindingsServiceBase implements IElementFindingsServiceApi {

	/** {@inheritDoc} */
	@Override
	public List<TrackedFinding> getFindings(FindingsRequestOptions requestOptions)
			throws ServiceException, StorageException {
		// Same retrieval as getFindingsWithCount, but only the selected page is returned and the
		// count is dropped.
		return super.retrieveFindingsAndApplyFilters(requestOptions.getUniformPath(),
				requestOptions.isRecursive(),
				requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions(),
				requestOptions.getPaginationOptions(), requestOptions.isPretty()).getFindings();
	}

	/** {@inheritDoc} */
	@Override
	public List<TrackedFinding> getFindingsWithIds(List<String> findingIds,
			UnresolvedCommitDescriptor commit) throws StorageException {

		// The commit is resolved to a history access option so that the id index is read as of
		// that commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
		// The index values are copied into a new list, so callers get a modifiable list
		// independent of the index result.
		return new ArrayList<>(index.getValues(findingIds));
	}

	/** {@inheritDoc} */
	@Override
	public FindingsWithCount getFindingsWithCount(FindingsRequestOptions requestOptions)
			throws ServiceException, StorageException {
		return super.retrieveFindingsAndApplyFilters(requestOptions.getUniformPath(),
				requestOptions.isRecursive(),
				requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions(),
				requestOptions.getPaginationOptions(), requestOptions.isPretty());
	}

	/** {@inheritDoc} */
	@Override
	public Response getFindingsExport(FindingsExportRequestOptions requestOptions)
			throws ServiceException, StorageException {
		// Exports always include contained paths, use all pagination so no page limit applies, and
		// skip pretty printing so that locations stay as stored.
		List<TrackedFinding> findings = super
				.retrieveFindingsAndApplyFilters(requestOptions.getUniformPath(), true,
						requestOptions.getFindingsFilterSettings(), requestOptions.getSortOptions(),
						FindingsPaginationOptions.all(), false)
				.getFindings();

		// The base URL and project id are passed so the export format can build references back to
		// the findings.
		return requestOptions.getExportFormat().createFindingsExportDownload(findings,
				BaseUrlOption.getBaseUrl(getGlobalStorageSystem()), getServiceInfo().getProjectId());
	}
}
