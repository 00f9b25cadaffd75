/*
 * Groups the query parameters of the repository-log-range endpoint into one JAX-RS @BeanParam bean
 * with read-only getters. Absent start, end and `t` values stay null, absent booleans stay false,
 * and entry-count falls back to 10. The service treats a null start or end as "no bound" and uses
 * `t` to pick the branch and moment the window is evaluated against.
 */
package com.melnevo.service.commits;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Object encapsulating all possible parameters associated with a {@link RepositoryLogRangeService}
 */
public class RepositoryLogRangeServiceQueryOptions {

    /**
     * Name of the parameter used to set the start timestamp.
     */
    public static final String START_PARAMETER_NAME = "start";

    /**
     * Name of the parameter used to set the end timestamp.
     */
    public static final String END_PARAMETER_NAME = "end";

    /**
     * Name of the parameter specifying whether the commits at the start and end timestamps are included.
     */
    public static final String INCLUDE_BOUNDS_PARAMETER_NAME = "include-bounds";

    /**
     * Query parameter name that turns on attaching file-level log entries with history information
     * to each returned entry.
     */
    public static final String INCLUDE_LOG_FILE_ENTRIES = "include-log-file-entries";

    /**
     * The start timestamp parameter.
     */
    @Parameter(description = "Start timestamp to return repository log entries after.")
    @QueryParam(START_PARAMETER_NAME)
    private UnresolvedCommitDescriptor startTimestampParameter;

    /**
     * The end timestamp parameter.
     */
    @Parameter(description = "End timestamp to return repository log entries before.")
    @QueryParam(END_PARAMETER_NAME)
    private UnresolvedCommitDescriptor endTimestampParameter;

    /**
     * Boolean for whether to include commits from the start and end given timestamp
     */
    @Parameter(description = "Whether or not commits for the timestamps from the start and/or end commit are included.")
    @QueryParam(INCLUDE_BOUNDS_PARAMETER_NAME)
    private boolean includeBounds;

    /**
     * Boolean for whether to include the file history entries for each log entry.
     */
    @Parameter(description = "Whether or not to include the file log history entries for the returned repository entries.")
    @QueryParam(INCLUDE_LOG_FILE_ENTRIES)
    private boolean includeLogFileEntries;

    /**
     * The amount of repository logs returned when only one of the timestamp ends is available.
     */
    @Parameter(description = "The amount of repository logs returned when at least one of the commit parameters is omitted.")
    @QueryParam("entry-count")
    @DefaultValue("10")
    private int entryCount;

    /**
     * The timestamp parameter, either a timestamp or branch name and timestamp
     * separated via a colon.
     */
    @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon. Only log entries from commits merged into the given branch up to the given point will be considered when the start and end timestamps are evaluated.")
    @QueryParam("t")
    private UnresolvedCommitDescriptor commitParameter;

    /**
     * When this boolean is set to true then only repository log entries
     * are returned where the current user was the committer.
     */
    @Parameter(description = "Controls whether only repository log entries are returned where the current user was the committer.")
    @QueryParam("privacy-aware")
    private boolean isPrivacyAware;

    /**
     * Gets the start timestamp parameter.
     */
    public UnresolvedCommitDescriptor getStartTimestampParameter() {
        // A null value, or one whose timestamp is Long.MAX_VALUE, is treated by the service as "no
        // lower bound".
        return startTimestampParameter;
    }

    /**
     * Gets the end timestamp parameter.
     */
    public UnresolvedCommitDescriptor getEndTimestampParameter() {
        // A null value, or one whose timestamp is Long.MAX_VALUE, is treated by the service as "no
        // upper bound", which yields the newest entries.
        return endTimestampParameter;
    }

    /**
     * Returns whether to include commits from the given boundary timestamps
     */
    public boolean isIncludeBounds() {
        // When true, the service widens each set bound by one millisecond so the commits at the
        // bounds are returned too.
        return includeBounds;
    }

    /**
     * When true, the service runs one extra batch lookup in the log file index and opens a history
     * index for each entry that has file entries.
     */
    public boolean isIncludeLogFileEntries() {
        return includeLogFileEntries;
    }

    /**
     * The amount of repository logs returned when at least one of the commit parameters is omitted.
     */
    public int getEntryCount() {
        // Passed on to the index query unchanged; this class applies no range check.
        return entryCount;
    }

    /**
     * Returns the timestamp parameter.
     */
    public UnresolvedCommitDescriptor getCommitParameter() {
        // Decides which branch's merged commits are considered and up to which moment.
        return commitParameter;
    }

    /**
     * Returns the isPrivacyAware parameter.
     */
    public boolean getIsPrivacyAware() {
        // Handed to the filter together with the caller's permissions and user, so filtering can
        // be limited to that user's own commits.
        return isPrivacyAware;
    }

}
