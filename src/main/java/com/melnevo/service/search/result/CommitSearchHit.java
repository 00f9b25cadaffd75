/*
 * Turns a commit search hit into a result. The source name is a CommitDescriptor serialized as
 * JSON and is deserialized to look up the log entry; a missing entry gives null. The result is
 * titled with the revision and the first message line, links to the project's activity for that
 * commit, carries the entry with its author resolved, and marks hits against the whole message.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.core.core.SolmeRioException;

/** A hit in a commit: its revision or message. */
public class CommitSearchHit extends SearchHitBase {

	/** The lookup of the authors. */
	private final UserAliasLookup userAliasLookup;

	/** The repository log of the project. */
	private final RepositoryLogIndex logIndex;

	/** Constructor. */
	public CommitSearchHit(SearchSource source, List<SearchToken> tokens, String project,
			UserAliasLookup userAliasLookup, RepositoryLogIndex logIndex) {
		super(source, tokens, project);
		this.userAliasLookup = userAliasLookup;
		this.logIndex = logIndex;
	}

	/** {@inheritDoc} */
	@Override
	public SearchResult createSearchResult() throws StorageException {
		RepositoryLogEntry entry;
		try {
			// A source name that does not deserialize points to bad index content and is rethrown
			// as a StorageException.
			entry = logIndex.getEntry(JsonUtils.deserializeFromJson(source.getSourceName(), CommitDescriptor.class));
		} catch (SolmeRioException e) {
			throw new StorageException("Invalid commit in the search index: " + source.getSourceName(), e);
		}
		if (entry == null) {
			return null;
		}
		// A null message is treated as empty, so the split and hit marking below always get a
		// string.
		String message = entry.getMessage() == null ? "" : entry.getMessage();
		// The split limit of 2 keeps only the text before the first newline: message "Fix
		// bug\nDetails" with revision "abc" gives "abc: Fix bug".
		SearchResult result = new SearchResult(entry.getRevision() + ": " + message.split("\n", 2)[0],
				"activity/" + project + "?commit=" + entry.getCommit().toServiceCallFormat(), project);
		result.addInfo(new CommitResultInfo(
				new UserResolvedRepositoryLogEntry(entry, userAliasLookup.resolveUserAndSanitize(entry.getAuthor()))));
		addHits(result, message);
		return result;
	}
}
