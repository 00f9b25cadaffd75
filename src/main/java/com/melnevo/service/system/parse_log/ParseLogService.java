package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.repository.ElementLastChangeService;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Provide access to the parse logs in the ParseLogIndex. */
@Path("api/projects/{project}/parse-log")
public class ParseLogService extends ApiBase {

	/** Returns the parse logs belonging to the given uniform path. */
	@GET
	@Path("element")
	@Operation(summary = "List parse log of single element", description = "Lists all parse log entries for the " +
			"element " +
			"with given uniform path.", tags = "Logging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ParseLogEntry> listForElement(
			@QueryParam("uniform-path") @Parameter(description = "The uniform path for which parse log entries " +
					"should be retrieved.") String uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the" +
					" time (in milliseconds since 1970) for which the data should be provided. This can optionally be" +
					" prefixed by the name of the branch, followed by a colon.",
					allowEmptyValue = true) UnresolvedCommitDescriptor commit) throws StorageException {

		/**
		 * We first try to resolve the last change for the element based on the given
		 * (uniform) path.
		 */
		Optional<RepositoryLogEntry> lastChange = ElementLastChangeService
				.findLastChangeForElement(uniformPath, resolve(commit), true, getProjectStorageSystem());

		/**
		 * As we found no change for the given element, we return an empty list as we have no logs in
		 * that case.
		 */
		if (lastChange.isEmpty()) {
			// An element without any recorded change has no parse log entries, so the index is not
			// opened at all.
			return Collections.emptyList();
		}

		/**
		 * When the last change could be found, we query the ParseLogIndex in order to list the entries.
		 */
		ParseLogIndex index = openProjectIndex(ParseLogIndex.class, null);
		// Entries are looked up by the commit of the element's last change, not by the commit
		// given in the request.
		List<ParseLogEntry> logs = index.getParseLogEntries(uniformPath,
				lastChange.get().getCommit());
		// The returned list is in the natural order of ParseLogEntry.
		return CollectionUtils.sort(logs);
	}

	/** List all parse logs of the project. */
	@GET
	@Path("all")
	@Operation(summary = "List parse log of project", description = "Lists all parse log entries for the project.",
			tags = "Logging")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<ParseLogEntry> listAll(
			@Parameter(description = "The logs will start at this given index.", allowEmptyValue = true) @QueryParam("start") @DefaultValue("0") int startIndex,
			@Parameter(description = "Limits the number of returned logs to the given number.",
					allowEmptyValue = true) @QueryParam("max") @DefaultValue("50") int maxResults) throws StorageException {
		ParseLogIndex parseLogIndex = openProjectIndex(ParseLogIndex.class, null);
		List<ParseLogEntry> parseLogEntries = parseLogIndex.getAllParseLogEntries();
		// This sorts the list from the index in place; sorting before paging keeps the start/max
		// pages consistent between requests.
		Collections.sort(parseLogEntries);
		// Both bounds are clamped to the size, so a start past the end yields an empty page. For
		// example, with 30 entries, start=40 and max=50 give start 30 and end 30.
		int start = Math.min(startIndex, parseLogEntries.size());
		int end = Math.min(start + maxResults, parseLogEntries.size());

		// subList returns a view backed by the sorted list, not a copy.
		return parseLogEntries.subList(start, end);
	}

}
