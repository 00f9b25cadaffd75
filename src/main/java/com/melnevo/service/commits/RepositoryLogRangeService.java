/*
 * Serves a GET endpoint that returns a project's repository log entries inside a time window, as
 * seen from the branch and point in time given by the `t` parameter. The start and end parameters
 * are first turned into millisecond timestamps, with -1 meaning "no bound". A RepositoryLogFilter
 * is then filled with the analysed revisions, the churn and alert indexes and the caller's privacy
 * context. One of three RepositoryLogIndexUtils queries is picked by which bounds are set. Its
 * entries get their users resolved and, when asked for, their file-level log entries with history
 * information attached.
 */
package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;

/**
 * Service for retrieving repository log entries.
 */
@Path("api/projects/{project}/repository-log-range")
public class RepositoryLogRangeService extends ApiBase {

    /**
     * Retrieves a specific count of repository log entries after a start
     * timestamp or before an end timestamp. If both start and end timestamp are
     * missing, the newest log entries are returned. If both a start and end
     * timestamp are provided all log entries between the two are returned. The
     * resulting log entries include all log entries from merged commits into
     * the current branch. The current branch and branch state at a point in
     * time are determined by the commit parameter.
     */
    @GET
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get repository log entries", description = "Retrieves a specific count of repository log entries after a start timestamp or before an end timestamp. If both start and end timestamp are missing, the newest log entries are returned. If both a start and end timestamp are provided all log entries between the two are returned. The resulting log entries include all log entries from merged commits into the current branch. The current branch and branch state at a point in time are determined by the commit parameter.", tags = {
            "Project"})
    public List<UserResolvedRepositoryLogEntry> findLogEntriesInRange(
            @BeanParam RepositoryLogRangeServiceQueryOptions params, @BeanParam RepositoryLogFilter filter)
            throws StorageException {
        // The start is resolved with isStart true, so include-bounds moves it one millisecond
        // earlier; the end below moves one millisecond later.
        long startTimestamp = resolveTimestamp(params.getStartTimestampParameter(), params.isIncludeBounds(), true);
        long endTimestamp = resolveTimestamp(params.getEndTimestampParameter(), params.isIncludeBounds(), false);

        // This descriptor fixes the branch and the moment whose merge state decides which entries
        // count; the start and end are resolved separately and only give timestamps.
        CommitDescriptor commit = resolve(params.getCommitParameter());

        // One lookup instance serves both the filter setup and the later user resolution.
        UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
        RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters queryParameters = generateIndexQueryParameters(
                userAliasLookup, params.getIsPrivacyAware(), filter);

        // The entry count only matters when at most one bound is set; with both bounds every entry
        // in between comes back.
        List<RepositoryLogEntry> results = applyIndexQueryParameters(startTimestamp, endTimestamp, params.getEntryCount(),
                commit, queryParameters);

        List<UserResolvedRepositoryLogEntry> userResolvedResults = resolveUsers(results, userAliasLookup);

        // File entries are attached last because they are added to the user-resolved objects,
        // which only exist after resolveUsers.
        if (params.isIncludeLogFileEntries()) {
            augmentEntriesWithLogFileEntries(userResolvedResults);
        }

        return userResolvedResults;
    }

    /**
     * Returns -1 when the parameter is absent or its timestamp is Long.MAX_VALUE, and otherwise
     * the resolved commit's timestamp. With include-bounds the value is widened by one, so a
     * commit sitting exactly on the bound falls strictly inside the window. For example, start
     * 1000 becomes 999 and end 2000 becomes 2001.
     */
    private long resolveTimestamp(UnresolvedCommitDescriptor param, boolean includeBounds, boolean isStart)
            throws StorageException {
        long result = -1;
        if (param != null && param.getTimestamp() != Long.MAX_VALUE) {
            result = resolve(param).getTimestamp();
        }
        // The -1 marker is never shifted; otherwise it would turn into -2 or 0, and the `!= -1`
        // checks in applyIndexQueryParameters would take it for a real bound.
        if (includeBounds && result != -1) {
            if (isStart) {
                result -= 1;
            } else {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Collects the commit timestamp of every entry in the project's analysis-progress index, as a
     * decimal string. The set merges duplicates, and the result is handed to the filter as its
     * revision list.
     */
    private HashSet<String> getFilteredRevisions() throws StorageException {
        HashSet<String> filteredRevisions = new HashSet<>();
        for (RevisionAnalysisProgress entry : openProjectIndex(ProjectAnalysisProgressIndex.class, null).getProgress()) {
            filteredRevisions.add(Long.toString(entry.getCommit().getTimestamp()));
        }
        return filteredRevisions;
    }

    /**
     * Resolve the users of the given log entries.
     */
    private List<UserResolvedRepositoryLogEntry> resolveUsers(List<RepositoryLogEntry> results,
                                                              UserAliasLookup userAliasLookup) {
        // The copy loop below pairs input and output by index, so it relies on the utility
        // returning one entry per input, in the same order.
        List<UserResolvedRepositoryLogEntry> userResolvedResults = UserResolveUtils
                .resolveRepositoryLogEntryUsers(results, userAliasLookup);
        for (int i = 0; i < results.size(); i++) {
            // The commit is copied over because augmentEntriesWithLogFileEntries groups and looks
            // up file entries by getCommit on these objects.
            userResolvedResults.get(i).setCommit(results.get(i).getCommit());
        }
        return userResolvedResults;
    }

    /**
     * Generate all parameters necessary to make a request to the RepositoryLogIndex
     */
    private RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters generateIndexQueryParameters(
            UserAliasLookup userAliasLookup, boolean isPrivacyAware, RepositoryLogFilter filter)
            throws StorageException {
        // This mutates the caller's filter, and it has to happen before the filter is wrapped into
        // the query parameters below.
        filter.setFilteringOptions(getFilteredRevisions(),
                openProjectIndex(FindingChurnCountIndex.class, null),
                openProjectIndex(CommitAlertIndex.class, null), userAliasLookup);
        filter.setPrivacyRelatedFilteringInfo(isPrivacyAware, getGlobalStorageSystem(), getPermissions(), getUser());

        return new RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters(
                openProjectIndex(RepositoryLogIndex.class, null), filter, openCommitDescriptorIndex());
    }

    /**
     * Apply the request parameters to the RepositoryLogIndex
     */
    private List<RepositoryLogEntry> applyIndexQueryParameters(
            long startTimestamp, long endTimestamp, int entryCount, CommitDescriptor commit,
            RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters indexQueryParameters)
            throws StorageException {
        List<RepositoryLogEntry> results;
        // Both bounds set means a between-query, and the entry count is ignored. Only a start
        // means the newest entryCount entries after it. Otherwise the older-query runs, where an
        // end of -1 stands for "newest". For example, with no start and no end this calls
        // obtainEntriesOlder(10, -1, …) when the default count is used.
        if (endTimestamp != -1 && startTimestamp != -1) {
            results = RepositoryLogIndexUtils.obtainEntriesBetween(
                    startTimestamp, endTimestamp, commit, indexQueryParameters);
        } else if (startTimestamp != -1) {
            results = RepositoryLogIndexUtils.obtainEntriesNewer(entryCount, startTimestamp,
                    commit, indexQueryParameters);
        } else {
            results = RepositoryLogIndexUtils.obtainEntriesOlder(entryCount, endTimestamp,
                    commit, indexQueryParameters);
        }
        return results;
    }

    /**
     * Fetches all {@link RepositoryLogFileEntry}s associated to any
     * {@link CommitDescriptor} of the given {@link UserResolvedRepositoryLogEntry}s and
     * adds them to the {@link UserResolvedRepositoryLogEntry} corresponding to their
     * CommitDescriptors.
     */
    private void augmentEntriesWithLogFileEntries(
            List<UserResolvedRepositoryLogEntry> userResolvedResults) throws StorageException {

        // All commits are gathered so the log file index is queried once for the whole result
        // instead of once per entry.
        List<CommitDescriptor> allCommits = userResolvedResults.stream()
                .map(UserResolvedRepositoryLogEntry::getCommit).collect(Collectors.toList());

        RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());
        // Grouping by commit means a lookup only hits when the file entry's CommitDescriptor
        // equals the log entry's descriptor under equals and hashCode.
        Map<CommitDescriptor, List<RepositoryLogFileEntry>> commitToLogFileEntriesMap = logFileIndex
                .getEntriesByCommits(allCommits).stream().collect(
                        Collectors.groupingBy(RepositoryLogFileEntry::getCommit));

        for (UserResolvedRepositoryLogEntry logEntry : userResolvedResults) {
            CommitDescriptor logEntryCommit = logEntry.getCommit();
            List<RepositoryLogFileEntry> logFileEntries = commitToLogFileEntriesMap
                    .get(logEntryCommit);
            // Entries with no file entries keep their list unchanged, and no history index is
            // opened for them.
            if (logFileEntries == null) {
                continue;
            }
            // A history index is opened per entry at that commit's own branch and timestamp, so
            // the history information matches the state at that commit.
            ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
                    HistoryAccessOption.readTimestamp(logEntryCommit.getBranchName(), logEntryCommit.getTimestamp()));
            logEntry.getLogFileHistoryEntries()
                    .addAll(RepositoryLogFileUtils
                            .augmentWithHistoryInformation(logFileEntries, historyIndex));
        }
    }
}
