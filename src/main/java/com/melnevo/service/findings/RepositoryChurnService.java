/*
 * Builds the data for commit browsing over a time range. It first collects the commits that are
 * relevant for the requested path and range. It then configures the caller's RepositoryLogFilter:
 * first with the finding churn count index, the commit alert index and a user alias lookup, then
 * with privacy information drawn from global storage, the current permissions and the user. The
 * configured filter and the commits go to RepositoryChurnServiceUtils, which builds the
 * RepositoryChurn of log entries and finding churn counts. That type's JSON property names are
 * shared constants, so its fields and creator serialize and deserialize alike.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.service.commits.RepositoryLogFilter;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Service for providing data for the commit browsing view */
@Path("api/projects/{project}/repository-churn")
public class RepositoryChurnService extends DeltaAnalysisServiceBase {

	/** Retrieves the data for the commit browsing view */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get repository churn", description = "Retrieves the repository churn for a time range.", tags = "Delta", responses = {
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	public RepositoryChurn getRepositoryChurn(@BeanParam TimeRangeResourceServiceQueryOptions parameters,
			@BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {
		// The operation documents a 400 when neither a start timestamp nor a time range is given,
		// and when the end lies before the start.
		TimeRangeResourceServiceBase.TimeRange range = createTimeRange(parameters);

		// Commits are limited to the start and end of the range and to the requested uniform path,
		// which is passed as a string.
		List<CommitDescriptor> relevantCommits = getRelevantCommits(range.getStart(), range.getEnd(),
				parameters.getUniformPath().toString());

		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem();
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// Both indexes come from the project storage system, while the alias lookup below is built
		// on the global one.
		CommitAlertIndex commitAlertsIndex = projectStorageSystem.openProjectIndex(CommitAlertIndex.class, null);
		FindingChurnCountIndex findingChurnCountIndex = projectStorageSystem
				.openProjectIndex(FindingChurnCountIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		// The filter receives the indexes and alias lookup before the log entries are produced,
		// since it is applied inside the utility call.
		repositoryLogFilter.setFilteringOptions(findingChurnCountIndex, commitAlertsIndex, userAliasLookup);

		// The current permissions and user are handed to the filter together with the global
		// storage, so the privacy-related filtering takes the caller into account.
		repositoryLogFilter.setPrivacyRelatedFilteringInfo(true, globalStorageSystem, getPermissions(), getUser());

		// The project storage system is fetched again here instead of reusing the local variable
		// from above.
		return RepositoryChurnServiceUtils.getRepositoryLogEntriesForCommits(repositoryLogFilter, relevantCommits,
				getProjectStorageSystem(), globalStorageSystem);
	}

	/** Contains information for the commit browsing view */
	@ExportToTypeScript
	public static class RepositoryChurn {

		/** Name of the {@link RepositoryChurn#logEntries} property in serialized JSON */
		private static final String LOG_ENTRIES_PROPERTY = "logEntries";

		/** Name of the {@link RepositoryChurn#findingChurns} property in serialized JSON */
		private static final String FINDING_CHURNS_PROPERTY = "findingChurns";

		/** Repository log entries */
		@JsonProperty(LOG_ENTRIES_PROPERTY)
		public final List<UserResolvedRepositoryLogEntry> logEntries;

		/** Counts of finding changes for the repository log entries */
		@JsonProperty(FINDING_CHURNS_PROPERTY)
		public final List<FindingChurnCount> findingChurns;

		/** Constructor, see {@link RepositoryChurn#logEntries} and {@link RepositoryChurn#findingChurns}. */
		@JsonCreator
		public RepositoryChurn(@JsonProperty(LOG_ENTRIES_PROPERTY) Collection<UserResolvedRepositoryLogEntry> logEntries,
				@JsonProperty(FINDING_CHURNS_PROPERTY) List<FindingChurnCount> findingChurns) {
			// Both lists are copied into new ArrayLists, so the object keeps no reference to the
			// caller's collections; a null argument makes the ArrayList constructor throw
			// NullPointerException.
			this.logEntries = new ArrayList<>(logEntries);
			// The finding churns are copied the same way; the copy keeps the order of the given
			// list.
			this.findingChurns = new ArrayList<>(findingChurns);
		}
	}
}
