/*
 * Counts, for each file under a path prefix, how many of the given issues have a commit that
 * changed that file, and supplies these counts as treemap values. calculateValues looks up the
 * commits of all issues in one call and fetches the changed-file log entries of all those commits
 * in one more call. It then groups the entries by commit and gathers each issue's touched paths
 * through getAffectedPaths. The issue ids and both indexes are set at construction and only read
 * afterwards.
 */
package com.melnevo.service.issues;

import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Builds treemaps where the value of each file node is the number of given
 * issues whose commits changed that file.
 */
public class IssueTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

    private List<String> issueIds;

    /** Index for issue to commit mapping */
    private RepositoryCommitIssueMappingIndex commitMappingIndex;

    /** Index for repository log file entries */
    private RepositoryLogFileIndex logFileIndex;

    public IssueTreemapBuilder(Pattern includePattern, Pattern excludePattern,
            MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
            int areaMetricIndex, Object colorMetricDefault, Color baseColor, List<String> issueIds,
            RepositoryCommitIssueMappingIndex commitMappingIndex, RepositoryLogFileIndex logFileIndex) {
        super(includePattern, excludePattern, metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
                colorMetricDefault, baseColor);
        this.issueIds = issueIds;
        this.commitMappingIndex = commitMappingIndex;
        this.logFileIndex = logFileIndex;
    }

    @Override
    protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {
        // Only paths the metric directory knows under the prefix get a value, and each of them
        // gets one, even when it is 0.
        Set<String> uniformPaths = new HashSet<>(metricDirectoryIndex.getKeysStartingWith(pathPrefix));

        // All issues are resolved in one batch, and their combined commits drive a single log
        // lookup instead of one lookup per issue.
        SetMap<String, CommitDescriptor> commitsByIssue = commitMappingIndex.getCommitsForIssues(issueIds);
        List<RepositoryLogFileEntry> logFileEntries = logFileIndex.getEntriesByCommits(commitsByIssue.getValues());

        // Grouping by commit lets getAffectedPaths find a commit's files by key instead of
        // scanning every entry for each issue.
        ListMap<CommitDescriptor, RepositoryLogFileEntry> logFileEntriesByCommit = new ListMap<>();
        for (RepositoryLogFileEntry repositoryLogFileEntry : logFileEntries) {
            logFileEntriesByCommit.add(repositoryLogFileEntry.getCommit(), repositoryLogFileEntry);
        }

        SetMap<String, String> issuesByPath = new SetMap<>();
        // Each issue's paths are gathered into a set, so an issue whose several commits touch the
        // same file adds to that file's count once.
        for (String issueId : issueIds) {
            Set<CommitDescriptor> commits = commitsByIssue.getCollection(issueId);
            Set<String> affectedPaths = getAffectedPaths(commits, logFileEntriesByCommit);
            // Changed files outside the prefix or unknown to the metric directory are dropped
            // here.
            Set<String> relevantPaths = CollectionUtils.intersectionSet(uniformPaths, affectedPaths);
            for (String path : relevantPaths) {
                issuesByPath.add(path, issueId);
            }
        }

        Map<String, Integer> values = new HashMap<>();
        for (String uniformPath : uniformPaths) {
            // Example: issue A has two commits on Foo.java, and issue B has one commit on Foo.java
            // and Bar.java. This gives Foo.java 2, Bar.java 1 and 0 for every other path.
            values.put(uniformPath, issuesByPath.getCollectionOrEmpty(uniformPath).size());
        }
        return values;
    }

    /** Get all affected paths */
    private static Set<String> getAffectedPaths(Collection<CommitDescriptor> commits,
            ListMap<CommitDescriptor, RepositoryLogFileEntry> logFileEntriesByCommit) {
        Set<String> paths = new HashSet<>();
        for (CommitDescriptor commit : commits) {
            // A commit without log entries adds no paths instead of failing.
            for (RepositoryLogFileEntry logFileEntry : logFileEntriesByCommit.getCollectionOrEmpty(commit)) {
                String uniformPath = logFileEntry.getUniformPath();
                paths.add(uniformPath);
            }
        }
        return paths;
    }
}
