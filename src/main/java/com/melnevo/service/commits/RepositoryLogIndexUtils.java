package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Utility class that offers logic to operate on the repository log index.
 */
public class RepositoryLogIndexUtils {

	/** A container for all data required for {@link #obtainEntriesOlder} to work. */
	public static class RepositoryLogIndexQueryParameters {
		/** The index we operate on */
		private final RepositoryLogIndex index;

		private final RepositoryLogFilter repositoryLogFilter;

		/** Used to pull commits and their parents */
		private final CommitDescriptorIndex commitDescriptorIndex;

		/** Constructor. */
		public RepositoryLogIndexQueryParameters(RepositoryLogIndex index, RepositoryLogFilter repositoryLogFilter, CommitDescriptorIndex commitDescriptorIndex) {
			this.index = index;
			this.repositoryLogFilter = repositoryLogFilter;
			this.commitDescriptorIndex = commitDescriptorIndex;
		}
	}

	/** A utility class that collects repository log entries and preserves invariants while doing so. */
	private static class FilteredRepositoryLogEntriesCollector {

		/** The maximum size of the result array initially allocated. We'll resize later if it is exceeded */
		private static final int MAX_INITIAL_RESULT_ARRAY_SIZE = 1_000;

		/** The index we get our repository log entries from. */
		private final RepositoryLogIndex repositoryLogIndex;

		/** Used to filter out results before returning. */
		private final RepositoryLogFilter repositoryLogFilter;

		/** The commits we still lack a repository log entry for. */
		private final List<ParentedCommitDescriptor> openCommits;

		/** The entries we already found */
		private final List<RepositoryLogEntry> result;

		/** Used to collect commits. */
		private final CommitDescriptorIndex.CommitHistoryScanner commitHistoryScanner;

		/** The timestamp of the oldest logged commit for the repository. */
		private final long commitHistoryStart;

		private final int numberOfCommits;

		/**
		 * Ctor.
		 */
		private FilteredRepositoryLogEntriesCollector(int numberOfCommits, long endTimestamp,
				CommitDescriptor commit,
				RepositoryLogIndexQueryParameters queryParameters)
				throws StorageException {
			this.repositoryLogIndex = queryParameters.index;
			this.repositoryLogFilter = queryParameters.repositoryLogFilter;
			// The capacity is capped so that a huge requested count, for example
			// Integer.MAX_VALUE, does not allocate up front. The lists still grow as needed.
			this.openCommits = new ArrayList<>(Math.min(numberOfCommits, MAX_INITIAL_RESULT_ARRAY_SIZE));
			this.result = new ArrayList<>(Math.min(numberOfCommits, MAX_INITIAL_RESULT_ARRAY_SIZE));
			this.numberOfCommits = numberOfCommits;

			commitHistoryStart = repositoryLogIndex.getOldestTimestamp();

			CommitDescriptor queriedCommit = commit;
			// A HEAD descriptor is pinned to the newest log timestamp. If the log is empty
			// (timestamp 0), the current time is used.
			if (queriedCommit.isHeadCommit()) {
				long newestRepositoryTimestamp = repositoryLogIndex.getNewestTimestamp();
				if (newestRepositoryTimestamp == 0) {
					newestRepositoryTimestamp = System.currentTimeMillis();
				}
				queriedCommit = new CommitDescriptor(commit.getBranchName(), newestRepositoryTimestamp);
			}

			commitHistoryScanner = queryParameters.commitDescriptorIndex.getCommitHistoryCollector(queriedCommit);

			// Runs in the constructor, so the collector already holds the first batch of results
			// before getLogEntries is called.
			performInitialCommitHistoryScan(endTimestamp, queriedCommit);
		}

		/**
		 * Scan the commit history for an initial set of commits.
		 */
		private void performInitialCommitHistoryScan(long endTimestamp, CommitDescriptor commit)
				throws StorageException {
			long commitHistoryEnd;
			// -1 means no end limit. The end then becomes the commit timestamp plus 1, so the
			// commit itself passes the strict comparison below.
			if (endTimestamp != -1) {
				commitHistoryEnd = endTimestamp;
			} else {
				commitHistoryEnd = commit.getTimestamp() + 1;
			}

			// one day in milliseconds
			long initialRange = commit.getTimestamp() - commitHistoryEnd + 86400000L;
			// With no end limit, the range is ts - (ts + 1) + 86400000 = 86399999 ms. With an end
			// 10 days before the commit, it is 11 days.
			commitHistoryScanner.scanTimeRange(initialRange, parentedCommit -> {
				if (parentedCommit.getTimestamp() < commitHistoryEnd) {
					openCommits.add(parentedCommit);
				}
			});

			addLogEntriesForCommits();
		}

		/** Add repository log entries for all {@link #openCommits} to {@link #result}. */
		private void addLogEntriesForCommits()
				throws StorageException {
			if (openCommits.isEmpty()) {
				return;
			}

			// Entries line up with openCommits by index, which is why openCommits is cleared only
			// after the loop.
			List<RepositoryLogEntry> entries = repositoryLogIndex.getEntries(openCommits);
			for (int i = 0; i < entries.size(); i++) {
				RepositoryLogEntry entry = entries.get(i);
				if (repositoryLogFilter.includeInResults(entry)) {
					// The entry gets the parented descriptor of its commit, which replaces the
					// entry's own commit.
					entry.setCommit(openCommits.get(i));
					result.add(entry);
				}
			}

			openCommits.clear();
		}

		/**
		 * Scans the commit history until enough log entries were found and returns them.
		 *
		 * @throws StorageException in case we cannot read data form the project index.
		 */
		public List<RepositoryLogEntry> getLogEntries() throws StorageException {
			// one day in milliseconds
			long timeRange = 86400000L;

			// Stops once enough entries passed the filter or the scan has gone past the oldest log
			// timestamp. Because the filter may drop commits, more scans can follow.
			while (!finishedCommitHistoryScan()) {
				while (!scannedSufficientCommitHistory()) {
					// The range doubles on each scan: 2, 4, 8 days and so on, so a sparse history
					// needs only logarithmically many scans.
					timeRange = 2 * timeRange;
					commitHistoryScanner.scanTimeRange(timeRange, openCommits::add);
				}
				addLogEntriesForCommits();
			}

			return result;
		}

		/**
		 * Returns true iff the commit history scan has finished i.e. all required log entries were found.
		 */
		private boolean finishedCommitHistoryScan() {
			return result.size() >= numberOfCommits || commitHistoryScanner.getLowerTimestampBoundary() < commitHistoryStart;
		}

		/**
		 * Returns true iff the amount of loaded commits is sufficient to return the requested result.
		 */
		private boolean scannedSufficientCommitHistory() {
			// For example, with 50 requested and 30 already found, 20 open commits are enough to
			// try the filter again.
			return openCommits.size() >= numberOfCommits - result.size() || finishedCommitHistoryScan();
		}
	}

	/**
	 * Obtain the most recent log entries for the given commit. Older entries are pulled in from the repository in case
	 * they are required.
	 *
	 * If the specified commit is a HEAD commit, the newest timestamp of the repository log is used instead.
	 *
	 * @param endTimestamp can be set to limit the most recently committed commit to return. Any commits with a newer
	 *                     timestamp will be ignored in this case.
	 */
	public static List<RepositoryLogEntry> obtainEntriesOlder(int numberOfCommits, long endTimestamp,
			CommitDescriptor commit, RepositoryLogIndexQueryParameters queryParameters) throws StorageException {

		FilteredRepositoryLogEntriesCollector logEntriesCollector = new FilteredRepositoryLogEntriesCollector(
				numberOfCommits, endTimestamp, commit, queryParameters);
		// More entries than requested can be collected, so the result is sorted and keeps only the
		// tail of the sorted list.
		return sortAndTruncateResult(logEntriesCollector.getLogEntries(), numberOfCommits, true);
	}

	/**
	 * Obtains the filtered log entries of the history of the given commit starting at the given timestamp and keeps
	 * the oldest {@code numResults} of them.
	 */
	public static List<RepositoryLogEntry> obtainEntriesNewer(int numResults, long startTimestamp,
			CommitDescriptor historyOriginCommit,
			RepositoryLogIndexQueryParameters queryParameters) throws StorageException {
		List<ParentedCommitDescriptor> relevantCommits = queryParameters.commitDescriptorIndex.getCommitHistory(
				historyOriginCommit, startTimestamp);
		List<RepositoryLogEntry> fullResult = queryParameters.repositoryLogFilter.filter(queryParameters.index.getEntries(relevantCommits));
		return sortAndTruncateResult(fullResult, numResults, false);
	}

	/**
	 * Obtains the filtered log entries of the history of the given commit starting at the given timestamp, leaving out
	 * all commits at or after the end timestamp.
	 */
	public static List<RepositoryLogEntry> obtainEntriesBetween(long startTimestamp, long endTimestamp,
			CommitDescriptor historyOriginCommit,
			RepositoryLogIndexQueryParameters queryParameters) throws StorageException {
		List<ParentedCommitDescriptor> commits = queryParameters.commitDescriptorIndex.getCommitHistory(
				historyOriginCommit, startTimestamp);
		// The end timestamp is exclusive.
		commits.removeIf(commit -> commit.getTimestamp() >= endTimestamp);
		// Integer.MAX_VALUE means nothing is truncated. The result is only sorted and copied.
		return sortAndTruncateResult(queryParameters.repositoryLogFilter.filter(queryParameters.index.getEntries(commits)),
				Integer.MAX_VALUE, true);
	}

	/**
	 * Sorts the result list in place and truncates it to given number of results
	 * (number is assumed to be non-negative). The values kept are the result of sorting and then
	 * subList(0, number), or if preserveNewer is true, sorting and then
	 * subList(result.size() - number, result.size()).
	 */
	public static List<RepositoryLogEntry> sortAndTruncateResult(List<RepositoryLogEntry> result, int numResults,
			boolean preserveNewer) {
		Collections.sort(result);
		// Returns a copy when nothing is cut. Otherwise the result is a subList view backed by the
		// sorted input list.
		if (result.size() <= numResults) {
			return new ArrayList<>(result);
		} else if (preserveNewer) {
			// For example, with 5 entries and numResults 3, the entries at indices 2 to 4 are
			// kept.
			return result.subList(result.size() - numResults, result.size());
		}
		return result.subList(0, numResults);
	}

}
