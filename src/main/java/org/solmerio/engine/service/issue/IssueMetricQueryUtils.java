/*
 * Counts or lists the project issues that match an IssueQuery, either in the current issue index
 * or in the issue history read at chosen timestamps. Each method compiles the query text first. It
 * then walks all issues once for each point in time and tests each one with the compiled
 * predicate. The trend and metric-entry methods treat a blank query as matching every issue and
 * turn parse or compile errors into a 400 response, while runIssueQueryNow passes those errors on
 * as checked exceptions.
 */
package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.issues.IssueIndex;

/** Runs issue queries (see {@link IssueQuery}) on a project's issues, now or over their history. */
public class IssueMetricQueryUtils {

	/** Returns the ids of the current issues that match the query. */
	public static List<String> runIssueQueryNow(String query, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, User user)
			throws StorageException, QueryParsingException, QueryCompilationException {
		IssueQuery issueQuery = new IssueQuery(query);
		List<String> ids = new ArrayList<>();
		// No history access option is passed, so the issues are read as they are now. Every issue
		// is tested, and the matching ids keep the index's entry order.
		for (MelnevoIssue issue : projectStorageSystem.openProjectIndex(IssueIndex.class, null).getAllEntries()
				.extractSecondList()) {
			if (issueQuery.matches(issue)) {
				ids.add(issue.getId());
			}
		}
		return ids;
	}

	/**
	 * Returns the number of matching issues at each time in the range at which the issues changed. An empty query
	 * matches all issues; a query that cannot be read is refused with status 400.
	 */
	public static PairList<Long, Double> getIssueTrend(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem, String query, long startTimestamp, long endTimestamp,
			User user) throws StorageException {
		// Stays null for a null or blank query, which the counting loop below treats as matching
		// all issues.
		IssueQuery issueQuery = null;
		if (query != null && !query.isBlank()) {
			try {
				issueQuery = new IssueQuery(query);
			} catch (QueryParsingException | QueryCompilationException e) {
				throw new javax.ws.rs.BadRequestException("Could not process query: " + e.getMessage(), e);
			}
		}
		PairList<Long, Double> trend = new PairList<>();
		// The index opened without a history option only supplies the change timestamps; the
		// counts come from a view opened at each timestamp.
		IssueHistoryIndex latest = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
		for (long timestamp : latest.getChangeTimestamps()) {
			// Both ends of the range are inclusive: with change timestamps 100, 200 and 300 and a
			// range of 150 to 300, the trend gets points at 200 and 300 only.
			if (timestamp < startTimestamp || timestamp > endTimestamp) {
				continue;
			}
			int count = 0;
			// Reads the issue history at this timestamp, unbranched, so each point counts the
			// issues in their state at that time.
			for (MelnevoIssue issue : projectStorageSystem.openProjectIndex(IssueHistoryIndex.class,
					HistoryAccessOption.readTimestampUnbranched(timestamp)).getAllIssues()) {
				if (issueQuery == null || issueQuery.matches(issue)) {
					count++;
				}
			}
			trend.add(timestamp, (double) count);
		}
		return trend;
	}

	/**
	 * Returns the metric entry of an issue metric path (below {@link IssueMetricIndex#ISSUES_ROOT}): one value, the
	 * number of the issues at the time that match the query the rest of the path gives (all issues if none).
	 */
	public static MetricDirectoryEntry getIssueMetricEntry(String uniformPath, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, User user)
			throws StorageException {
		// The query is whatever follows the issues root and one leading slash. For the root
		// followed by "/status = 'open'" it is "status = 'open'", and the root alone gives a blank
		// query that counts all issues.
		String query = StringUtils.stripPrefix(StringUtils.stripPrefix(uniformPath, IssueMetricIndex.ISSUES_ROOT), "/");
		IssueQuery issueQuery = null;
		if (!query.isBlank()) {
			try {
				issueQuery = new IssueQuery(query);
			} catch (QueryParsingException | QueryCompilationException e) {
				throw new javax.ws.rs.BadRequestException("Could not process query: " + e.getMessage(), e);
			}
		}
		int count = 0;
		for (MelnevoIssue issue : projectStorageSystem.openProjectIndex(IssueHistoryIndex.class,
				HistoryAccessOption.readTimestampUnbranched(timestamp)).getAllIssues()) {
			if (issueQuery == null || issueQuery.matches(issue)) {
				count++;
			}
		}
		// The entry keeps the full path as given and holds the count as its single value.
		return new MetricDirectoryEntry(uniformPath, new double[] { count });
	}
}
