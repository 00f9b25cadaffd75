/*
 * Turns commit strings from requests into commit descriptors in two stages. parseCommit checks
 * only the syntax and yields an UnresolvedCommitDescriptor whose branch may be null. resolve then
 * fills in a missing branch from the commit descriptor index, which it opens through the opener
 * only in that case. parseAndResolveCommit chains the two stages. resolveParent works on an
 * already resolved descriptor and looks up the commit actually recorded for it. Syntax errors
 * become BadRequestException with a message that repeats the input and the syntax hint.
 */
package org.solmerio.engine.service.api.util;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Parses commits as users write them and resolves them to commits of a project. */
public class UnresolvedCommitDescriptorUtils {

	/** The timestamp that stands for the head of a branch. */
	private static final String HEAD = "HEAD";

	/** A timestamp: decimal digits; a minus sign is matched only to report it. */
	private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("-?[0-9]+");

	/** Opens the commit descriptor index when (and only when) it is needed. */
	@FunctionalInterface
	public interface ICommitDescriptorIndexOpener {

		/** Opens the index. */
		CommitDescriptorIndex open() throws StorageException;
	}

	/**
	 * Parses a commit: a timestamp in milliseconds since 1970, optionally prefixed by the branch
	 * name and a colon ("main:1000", "1000"). "HEAD" as the timestamp ("main:HEAD", "HEAD") or a
	 * branch name alone ("main") mean the head of the branch, i.e.
	 * {@link HistoryAccessOption#HEAD}. The last colon separates branch and timestamp. Returns null
	 * for null or blank input.
	 *
	 * @throws BadRequestException
	 *             if the timestamp or the branch name is malformed.
	 */
	public static UnresolvedCommitDescriptor parseCommit(String commit) throws BadRequestException {
		// Null and blank both mean that no commit was given; resolve treats the resulting null as
		// the head of the default branch.
		if (commit == null || commit.isBlank()) {
			return null;
		}
		String text = commit.trim();
		// Splitting at the last colon lets a branch name contain colons: "feature:x:1000" gives
		// branch "feature:x" and timestamp 1000.
		int colon = text.lastIndexOf(':');
		if (colon < 0) {
			// Without a colon, text that is HEAD or matches the pattern counts as a timestamp on
			// no branch. Negative numbers are included here so that parseTimestamp can reject them
			// with a clear message. Any other text, such as "main", is taken as a branch name.
			if (text.equals(HEAD) || TIMESTAMP_PATTERN.matcher(text).matches()) {
				return new UnresolvedCommitDescriptor(null, parseTimestamp(text, commit));
			}
			return new UnresolvedCommitDescriptor(text, HistoryAccessOption.HEAD);
		}
		String branchName = text.substring(0, colon).trim();
		if (branchName.isEmpty()) {
			throw new BadRequestException(
					"Invalid commit '" + commit + "': the branch name before the colon is empty. " + syntaxHint());
		}
		// The timestamp part is trimmed but may be empty; "main:" then fails the pattern in
		// parseTimestamp and is rejected.
		return new UnresolvedCommitDescriptor(branchName, parseTimestamp(text.substring(colon + 1).trim(), commit));
	}

	/** Parses a timestamp or "HEAD"; the whole commit is used in the error message. */
	private static long parseTimestamp(String timestamp, String commit) throws BadRequestException {
		if (timestamp.equals(HEAD)) {
			return HistoryAccessOption.HEAD;
		}
		if (!TIMESTAMP_PATTERN.matcher(timestamp).matches()) {
			throw new BadRequestException("Invalid commit '" + commit + "': '" + timestamp
					+ "' is neither a timestamp nor HEAD. " + syntaxHint());
		}
		// A leading minus passes the pattern only so that this specific message can be given, for
		// example for "main:-5".
		if (timestamp.startsWith("-")) {
			throw new BadRequestException("Invalid commit '" + commit + "': the timestamp " + timestamp
					+ " is negative. " + syntaxHint());
		}
		try {
			// The pattern leaves only digits, so the only failure left is overflow: a value above
			// Long.MAX_VALUE, such as a 20-digit number.
			return Long.parseLong(timestamp);
		} catch (NumberFormatException e) {
			throw new BadRequestException("Invalid commit '" + commit + "': the timestamp " + timestamp
					+ " is too large. " + syntaxHint(), e);
		}
	}

	/** Describes the syntax, for error messages. */
	private static String syntaxHint() {
		return "Expected a timestamp in milliseconds since 1970 or HEAD, optionally prefixed by the branch name "
				+ "and a colon (e.g. 'main:1700000000000', 'main:HEAD', '1700000000000'), or a branch name alone.";
	}

	/**
	 * Resolves the commit. A commit without a branch is on the project's default branch, or
	 * unbranched if the project has none; a null commit is the head of that branch. The index is
	 * opened only in these cases. A head keeps the timestamp {@link HistoryAccessOption#HEAD}.
	 */
	public static CommitDescriptor resolve(UnresolvedCommitDescriptor commit, ICommitDescriptorIndexOpener indexOpener)
			throws StorageException {
		// A commit with an explicit branch is returned as is, without opening the index.
		if (commit != null && commit.getBranchName() != null) {
			return new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
		}
		long timestamp = HistoryAccessOption.HEAD;
		if (commit != null) {
			timestamp = commit.getTimestamp();
		}
		// Both a null commit and a branchless one such as "1000" end up here, so only these two
		// cases pay for opening the index.
		return new CommitDescriptor(indexOpener.open().getDefaultBranchName(), timestamp);
	}

	/** Parses the commit and resolves it; see {@link #parseCommit(String)} and {@link #resolve}. */
	public static CommitDescriptor parseAndResolveCommit(String commit, ICommitDescriptorIndexOpener indexOpener)
			throws StorageException, BadRequestException {
		return resolve(parseCommit(commit), indexOpener);
	}

	/**
	 * Returns the parent of the commit. The commit stands for the latest recorded commit on its
	 * branch at or before its timestamp (itself if recorded, the branch head for
	 * {@link HistoryAccessOption#HEAD}); the first parent of that commit is returned. Returns null
	 * if that commit is a first commit or the branch has no commit up to the timestamp.
	 */
	public static CommitDescriptor resolveParent(CommitDescriptor commit, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		Optional<ParentedCommitDescriptor> actualCommit = commitDescriptorIndex.getLatestCommitAtOrBefore(commit);
		// An empty parent list marks a first commit. For a merge with several parents, only the
		// first parent is followed.
		if (actualCommit.isEmpty() || actualCommit.get().getParentCommits().isEmpty()) {
			return null;
		}
		return actualCommit.get().getParentCommits().get(0);
	}
}
