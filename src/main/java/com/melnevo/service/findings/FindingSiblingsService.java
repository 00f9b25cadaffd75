/*
 * Returns the IDs of the findings just before and after a given finding in a filtered, sorted
 * list. The list is built by loading findings for the requested path, recursively or not, at the
 * filter's commit, filtering them, sorting them by the request's sort options and mapping them to
 * IDs; the neighbours of the requested ID are then read from that list.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.dto.PreviousNextSiblings;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to get the previous and next siblings of a finding considering filter settings
 */
@Path("api/projects/{project}/findings/previousNextSiblings/{finding}")
public class FindingSiblingsService extends ElementFindingsServiceBase {

	/**
	 * Get siblings of a finding in a sorted list of findings considering filters.
	 */
	@GET
	@Operation(summary = "Get finding siblings", description = "Gets next and prev finding respecting " +
			"filter and sort options. ", tags = "Findings", responses = @ApiResponse(responseCode = "400", description = "One of the filter options is invalid."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public PreviousNextSiblings getFindingsSiblings(@BeanParam FindingsRequestOptions requestOptions,
													@PathParam("finding") String id) throws StorageException {
		List<String> ids = retrieveFilteredAndSortedFindingIds(requestOptions.getUniformPath(),
				requestOptions.isRecursive(), requestOptions.getFindingsFilterSettings(),
				requestOptions.getSortOptions());
		// indexOf gives -1 for an ID not in the list: with IDs [a, b, c], "b" yields a and c, "c"
		// yields b and null, and an absent ID yields null and a.
		int index = ids.indexOf(id);

		return new PreviousNextSiblings(get(ids, index - 1), get(ids, index + 1));
	}

	/** Returns the element at the given index or null if the index is out of bounds. */
	private static String get(List<String> list, int index) {
		// A negative or too-large index, at either end of the list, is turned into null by
		// catching IndexOutOfBoundsException.
		try {
			return list.get(index);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	private List<String> retrieveFilteredAndSortedFindingIds(UniformPath uniformPath, boolean recursive,
															 FindingsFilterSettings findingsFilterSettings,
															 FindingSortOptions sortOptions) throws StorageException {
		List<TrackedFinding> findings = retrieveFindings(uniformPath, recursive, findingsFilterSettings.getCommit());
		FindingsWithCount filteredFindings = filterFindings(uniformPath, findings, findingsFilterSettings, true);
		// The sort is done on the list returned by getFindings, so the mapping below sees the
		// sorted order.
		FindingsSortUtils.sortFindings(filteredFindings.getFindings(), sortOptions);
		return CollectionUtils.map(filteredFindings.getFindings(), TrackedFinding::getId);
	}
}
