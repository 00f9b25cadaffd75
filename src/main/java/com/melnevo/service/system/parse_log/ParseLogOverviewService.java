/*
 * Builds one overview entry per visible project, giving its name, ID, alias and parse log entry
 * count. Each identifier from the visible-project list is resolved through the global project
 * index. The project's non-historized parse log index is then opened by the resolved ID. A storage
 * failure for one project is logged and that project is left out, so the remaining projects are
 * still returned.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.ParseLogIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Returns overview over the parse logs in all visible projects. */
@Path("api/parse-log/overview")
public class ParseLogOverviewService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the overview data. */
	@GET
	@Operation(summary = "Get parse log overview", description = "Returns overview information about the parse log " +
			"entries in all visible projects", tags = "Logging")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<ParseLogOverviewEntry> getAllOverviewEntries() throws StorageException {

		// get a reference to the project index to resolve aliases
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		List<ParseLogOverviewEntry> overview = new ArrayList<>();

		// Identifiers here may be aliases, which is why each one is resolved through the project
		// index before use.
		for (String projectOrAlias : getVisibleProjectsWithAliasResolution()) {

			// resolve project ID and alias.
			ProjectInfo projectInfo = projectIndex.resolveProject(projectOrAlias);

			// get parse log index to access parse log data
			try {
				// The index is opened by the resolved project ID rather than by the loop's
				// alias-or-ID string.
				ParseLogIndex parseLogIndex = getIndexLayer().openNonHistorizedProjectIndex(ParseLogIndex.class,
						projectInfo.getId());
				overview.add(new ParseLogOverviewEntry(projectInfo.getName(), projectInfo.getId(),
						projectInfo.getAlias(), parseLogIndex.getNumberOfEntries()));
			} catch (StorageException e) {
				// Logging and continuing means a single broken project only drops its own entry
				// instead of failing the whole response.
				LOGGER.error(
						"Error obtaining information for project " + projectOrAlias + ": " + e.getMessage(), e);
			}
		}

		// Entries appear in the iteration order of the visible projects; the list is empty if none
		// could be read.
		return overview;
	}
}
