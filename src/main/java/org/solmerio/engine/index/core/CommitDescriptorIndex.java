/*
 * Records a project's commits, with their parents, in the 'commits' store, and its default branch
 * in the 'meta' store. A commit's key is its branch prefix followed by its zero-padded timestamp,
 * so one prefix scan yields a branch's commits. getLatestCommitAtOrBefore uses that scan to
 * resolve any commit descriptor to the latest recorded commit of its branch. The history methods
 * chain that resolution over parent commits, and CommitHistoryScanner hands out a computed history
 * in successive time ranges.
 */
package org.solmerio.engine.index.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The commits of a project, each with its parents, and the project's default branch. Commits are
 * kept by branch and then by timestamp, so the commits of one branch are read with one scan.
 */
public class CommitDescriptorIndex extends IndexBase implements IProjectIndex {

	/** The key of the default branch in the meta store. */
	private static final byte[] DEFAULT_BRANCH_KEY = StringUtils.stringToBytes("default-branch");

	/** Ends the branch part of a key; cannot occur in a branch name. */
	private static final char BRANCH_END = '\0';

	/** Returns all commits, grouped by branch (unbranched first) and oldest first per branch. */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		openStore("commits").scan(new byte[0], (key, value) -> values.add(value));
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		for (byte[] value : values) {
			commits.add(deserializeValue(value, ParentedCommitDescriptor.class));
		}
		return commits;
	}

	/** Records the commit with its parents, replacing an earlier record of the same commit. */
	public void addCommit(ParentedCommitDescriptor commit) throws StorageException {
		// The key holds only the branch and the timestamp, so two commits of one branch with the
		// same timestamp share a key, and the later call overwrites the earlier one.
		openStore("commits").put(createKey(commit), serializeValue(commit));
	}

	/** Returns the recorded commit (with its parents); a commit not recorded is a bad request. */
	public ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		byte[] value = openStore("commits").get(createKey(commit));
		if (value == null) {
			// BadRequestException is unchecked and ends the call, so getCommits returns nothing
			// for the whole list once one commit is unknown.
			throw new javax.ws.rs.BadRequestException("Unknown commit: " + commit);
		}
		return deserializeValue(value, ParentedCommitDescriptor.class);
	}

	/** Returns the recorded commits (with their parents), in order; a commit not recorded is a bad request. */
	public List<ParentedCommitDescriptor> getCommits(List<CommitDescriptor> commits) throws StorageException {
		List<ParentedCommitDescriptor> result = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			result.add(getCommit(commit));
		}
		return result;
	}

	/** Returns the latest recorded commit of the branch, if it has one. */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		return getLatestCommitAtOrBefore(CommitDescriptor.latestOnBranch(branchName));
	}

	/**
	 * Returns the latest recorded commit on the branch of the given commit (unbranched commits if
	 * it has no branch) whose timestamp is at or before the given one: the commit itself if it is
	 * recorded, the branch head for {@link org.solmerio.engine.persistence.store.hist.HistoryAccessOption#HEAD}.
	 */
	public Optional<ParentedCommitDescriptor> getLatestCommitAtOrBefore(CommitDescriptor commit)
			throws StorageException {
		String prefix = createBranchPrefix(commit.getBranchName());
		byte[][] latest = new byte[1][];
		long[] latestTimestamp = { Long.MIN_VALUE };
		// The end character keeps branches apart: the prefix of 'main' is '/main' plus the end
		// character, and keys of 'mainline' do not start with it. Every visited key is read as
		// that prefix followed by the timestamp digits.
		openStore("commits").scan(StringUtils.stringToBytes(prefix), (key, value) -> {
			long timestamp = Long.parseLong(StringUtils.bytesToString(key).substring(prefix.length()));
			// The commit with the largest timestamp not above the given one wins. Given 300, with
			// commits at 100, 200 and 400 recorded, the commit at 200 is chosen. Given 50, none
			// is.
			if (timestamp <= commit.getTimestamp() && (latest[0] == null || timestamp > latestTimestamp[0])) {
				latest[0] = value;
				latestTimestamp[0] = timestamp;
			}
		});
		if (latest[0] == null) {
			return Optional.empty();
		}
		return Optional.of(deserializeValue(latest[0], ParentedCommitDescriptor.class));
	}

	/**
	 * Returns the latest recorded commit at or before the given one (see
	 * {@link #getLatestCommitAtOrBefore(CommitDescriptor)}) if it is not older than the minimum timestamp.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit, long minTimestamp)
			throws StorageException {
		// The found commit loses its parents and becomes a plain descriptor of branch and
		// timestamp. It is dropped if it is older than minTimestamp.
		return getLatestCommitAtOrBefore(commit).filter(found -> found.getTimestamp() >= minTimestamp)
				.map(found -> new CommitDescriptor(found.getBranchName(), found.getTimestamp()));
	}

	/**
	 * Returns the recorded commit at or before the given one and its ancestors along the first parents, newest
	 * first, that are newer than the start timestamp (a range holds the commits after its start).
	 */
	public List<CommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor commit, long startTimestamp)
			throws StorageException {
		List<CommitDescriptor> history = new ArrayList<>();
		Optional<ParentedCommitDescriptor> current = getLatestCommitAtOrBefore(commit);
		// Each step resolves the first parent to the latest recorded commit at or before it, so an
		// unrecorded parent resolves to an older recorded commit of its branch. The walk stops at
		// a commit with no parents, at a commit not newer than startTimestamp, or when nothing is
		// recorded.
		while (current.isPresent() && current.get().getTimestamp() > startTimestamp) {
			ParentedCommitDescriptor found = current.get();
			history.add(new CommitDescriptor(found.getBranchName(), found.getTimestamp()));
			if (found.getParentCommits().isEmpty()) {
				break;
			}
			current = getLatestCommitAtOrBefore(found.getParentCommits().get(0));
		}
		return history;
	}

	/**
	 * Returns the recorded commit at or before the given one and all its ancestors (merged commits included) that are
	 * newer than the start timestamp, newest first.
	 */
	public List<ParentedCommitDescriptor> getCommitHistory(CommitDescriptor commit, long startTimestamp)
			throws StorageException {
		List<ParentedCommitDescriptor> history = new ArrayList<>();
		Set<CommitDescriptor> seen = new HashSet<>();
		// The deque works as a queue: pop takes from the front and parents are appended at the
		// back, so ancestors are visited breadth first. The final sort sets the returned order
		// anyway.
		Deque<CommitDescriptor> open = new ArrayDeque<>(List.of(commit));
		while (!open.isEmpty()) {
			Optional<ParentedCommitDescriptor> found = getLatestCommitAtOrBefore(open.pop());
			// Commits not newer than startTimestamp are dropped together with their parents. A
			// commit whose branch-and-timestamp descriptor is already in seen is skipped, so a
			// commit reached through several merge parents appears once.
			if (found.isEmpty() || found.get().getTimestamp() <= startTimestamp
					|| !seen.add(new CommitDescriptor(found.get().getBranchName(), found.get().getTimestamp()))) {
				continue;
			}
			history.add(found.get());
			open.addAll(found.get().getParentCommits());
		}
		history.sort(Comparator.comparingLong(CommitDescriptor::getTimestamp).reversed());
		return history;
	}

	/** Returns a scanner over the history of the commit (see {@link #getCommitHistory}), newest first. */
	public CommitHistoryScanner getCommitHistoryCollector(CommitDescriptor commit) throws StorageException {
		// Long.MIN_VALUE as the start keeps every ancestor with a timestamp above it, in effect
		// the whole history, which the scanner then cuts into ranges.
		return new CommitHistoryScanner(getCommitHistory(commit, Long.MIN_VALUE), commit.getTimestamp());
	}

	/** Hands out the commits of a history in time ranges, going back from the newest. */
	public static class CommitHistoryScanner {

		/** The history, newest first. */
		private final List<ParentedCommitDescriptor> history;

		/** The position of the next commit to hand out. */
		private int next = 0;

		/** The timestamp below which the commits are not handed out yet. */
		private long lowerTimestampBoundary;

		/** Constructor. */
		private CommitHistoryScanner(List<ParentedCommitDescriptor> history, long timestamp) {
			this.history = history;
			// The boundary starts one past the commit's timestamp so that the first range includes
			// the commit itself. For timestamp 1000 and range 100, the boundary moves to 901 and
			// commits from 901 to 1000 are handed out. Long.MAX_VALUE is kept as it is, because
			// adding one would overflow.
			this.lowerTimestampBoundary = timestamp == Long.MAX_VALUE ? Long.MAX_VALUE : timestamp + 1;
		}

		/** Moves the boundary back by the range and hands each commit of the range to the consumer. */
		public void scanTimeRange(long range, Consumer<ParentedCommitDescriptor> consumer) {
			// Consecutive calls cover adjacent ranges: after 901, a second range of 100 moves the
			// boundary to 801 and hands out commits from 801 to 900. Each commit is handed out
			// once, because next only grows.
			lowerTimestampBoundary -= range;
			while (next < history.size() && history.get(next).getTimestamp() >= lowerTimestampBoundary) {
				consumer.accept(history.get(next++));
			}
		}

		/** Returns the timestamp below which no commits were handed out yet. */
		public long getLowerTimestampBoundary() {
			return lowerTimestampBoundary;
		}
	}

	/** Returns the name of the default branch, or null if none is set. */
	public String getDefaultBranchName() throws StorageException {
		byte[] value = openStore("meta").get(DEFAULT_BRANCH_KEY);
		if (value == null) {
			return null;
		}
		return StringUtils.bytesToString(value);
	}

	/** Sets the name of the default branch; null removes it. */
	public void setDefaultBranchName(String branchName) throws StorageException {
		IStore store = openStore("meta");
		if (branchName == null) {
			store.remove(DEFAULT_BRANCH_KEY);
		} else {
			store.put(DEFAULT_BRANCH_KEY, StringUtils.stringToBytes(branchName));
		}
	}

	/** Returns the start of the keys of the branch's commits (null for unbranched commits). */
	private static String createBranchPrefix(String branchName) {
		if (branchName == null) {
			// Unbranched commits use the end character alone, which never starts a branch's
			// prefix, since branch prefixes begin with '/'.
			return String.valueOf(BRANCH_END);
		}
		return "/" + branchName + BRANCH_END;
	}

	/** Returns the key of the commit; zero-padded timestamps keep a branch's commits in order. */
	private static byte[] createKey(CommitDescriptor commit) {
		// For branch 'main' and timestamp 1000, the key is '/main', the end character and
		// '0000000000000001000'. The fixed width of 19 digits makes the text order of keys match
		// the numeric order for non-negative timestamps.
		return StringUtils.stringToBytes(createBranchPrefix(commit.getBranchName())
				+ String.format("%019d", commit.getTimestamp()));
	}
}
