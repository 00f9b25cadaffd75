package com.melnevo.service.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.result.CodeSearchHit;
import com.melnevo.service.search.result.CommitSearchHit;
import com.melnevo.service.search.result.IssueSearchHit;
import com.melnevo.service.search.result.SearchHitBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.text.identifier.EStopWords;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Container for parse query, provides methods for tokenization and finding the best results in the token index.
 */
public class SearchQuery {

	/**
	 * Maximal distance (in offsets) between terms in a search hit.
	 */
	private static final int MAX_DISTANCE = 200;

	/** Query types to include in the search results. */
	private final Set<SearchServiceBase.EQueryType> queryTypes;

	/** List of non stop-word search terms. */
	private final List<String> terms = new ArrayList<>();

	/**
	 * Constructs a new {@link SearchQuery}.
	 */
	private SearchQuery(Set<SearchServiceBase.EQueryType> queryTypes) {
		this.queryTypes = queryTypes;
	}

	/**
	 * Creates a {@link SearchQuery} from the given query string.
	 *
	 * @param query      the query string
	 * @param queryTypes the query types to include in search results
	 * @return the {@link SearchQuery}
	 */
	public static SearchQuery parse(String query, Set<SearchServiceBase.EQueryType> queryTypes) {
		SearchQuery searchQuery = new SearchQuery(queryTypes);

		// Uses the same tokenization pattern as the code search synchronizer, so query terms are
		// split like the indexed text.
		Matcher matcher = CodeSearchSynchronizer.TOKENIZATION_PATTERN.matcher(query);
		while (matcher.find()) {
			String term = matcher.group();
			// Stop words are checked before lowercasing. Surviving terms are stored in lower case.
			if (!EStopWords.isAnyStopWord(term)) {
				searchQuery.terms.add(term.toLowerCase());
			}
		}

		return searchQuery;
	}

	/**
	 * Performs a search in the given project and its index.
	 *
	 * @param project            the project name
	 * @param invertedSearchIndex the corresponding index for code search tokens
	 * @param tokenElementIndex     the token element index
	 * @return the list of search hits.
	 */
	public List<SearchHitBase> performSearch(String project, InvertedCodeSearchIndex invertedSearchIndex,
			TokenElementIndex tokenElementIndex, IssueIndex issueIndex, RepositoryLogIndex logIndex,
			UserAliasLookup userAliasLookup) throws StorageException {
		// Required because the intersection below reads groupedLists.get(0).
		if (terms.isEmpty()) {
			return Collections.emptyList();
		}

		// One token list per term, aligned by index with terms. The two steps below append to the
		// i-th list in place, so these lists must be mutable.
		List<List<SearchToken>> tokenLists = invertedSearchIndex.getTokensByText(terms);
		tokenLists = determineRevisionResults(logIndex, tokenLists);
		tokenLists = determineIssueResults(issueIndex, tokenLists);

		List<ListMap<SearchSource, SearchToken>> groupedLists = CollectionUtils.map(tokenLists,
				this::filterAndGroupBySource);

		// A source survives only if every term has at least one token in it, so all terms must
		// match in the same source. A term whose tokens are all filtered out by type therefore
		// removes every source.
		Set<SearchSource> matchSources = new HashSet<>(groupedLists.get(0).getKeys());
		for (int i = 1; i < groupedLists.size(); ++i) {
			matchSources.retainAll(groupedLists.get(i).getKeys());
		}

		List<SearchHitBase> hits = new ArrayList<>();
		for (SearchSource source : matchSources) {
			hits.addAll(createSearchHits(source,
					CollectionUtils.map(groupedLists, grouped -> grouped.getCollection(source)),
					project, tokenElementIndex, issueIndex, logIndex, userAliasLookup));
		}
		return hits;
	}

	private List<List<SearchToken>> determineRevisionResults(RepositoryLogIndex logIndex,
			List<List<SearchToken>> tokenList)
			throws StorageException {
		List<RepositoryLogEntry> entries = logIndex.getEntries(logIndex.getOldestTimestamp(),
				logIndex.getNewestTimestamp() + 1);
		for (RepositoryLogEntry entry : entries) {
			String revision = entry.getRevision();
			for (int i = 0; i < terms.size(); ++i) {
				if (revision.startsWith(terms.get(i))) {
					// Commit tokens get offset 0. All terms matching the same commit are therefore
					// at distance 0, well within MAX_DISTANCE. Terms are lowercase, so only
					// revisions that start with the lowercase form match.
					tokenList.get(i).add(
							new SearchToken(entry.getRevision(), ESearchTokenSourceType.COMMIT, entry.getCommit()
									.toJson(),
									0, (byte) 10));
				}
			}
		}
		return tokenList;
	}

	private List<List<SearchToken>> determineIssueResults(IssueIndex issueIndex, List<List<SearchToken>> tokenList)
			throws StorageException {
		for (int i = 0; i < terms.size(); i++) {
			// Issue matches are appended to the token list of the same term index, as with
			// revisions.
			PairList<String, MelnevoIssue> issues = issueIndex.getEntriesStartingWith(terms.get(i));
			for (Pair<String, MelnevoIssue> issue : issues) {
				tokenList.get(i).add(new SearchToken(issue.getFirst(), ESearchTokenSourceType.ISSUE,
						issue.getSecond().toString(), 0, (byte) 10));
			}
		}
		return tokenList;
	}

	/**
	 * Creates the search hits for the given search source.
	 */
	private static List<SearchHitBase> createSearchHits(SearchSource source,
			List<List<SearchToken>> tokensPerTerm, String project, TokenElementIndex tokenElementIndex,
			IssueIndex issueIndex, RepositoryLogIndex logIndex, UserAliasLookup userAliasLookup) {
		List<List<SearchToken>> bestTokensList = determineClosestTokensList(tokensPerTerm);
		return CollectionUtils.map(bestTokensList,
				bestTokens -> createSearchHit(bestTokens, source, project, tokenElementIndex, issueIndex, logIndex,
						userAliasLookup));
	}

	/** Create a single search hit. */
	private static SearchHitBase createSearchHit(List<SearchToken> bestTokens, SearchSource source, String project,
			TokenElementIndex tokenElementIndex, IssueIndex issueIndex, RepositoryLogIndex logIndex,
			UserAliasLookup userAliasLookup) {
		switch (source.getSourceType()) {
		case CODE:
		case PATH:
			return new CodeSearchHit(source, bestTokens, project, tokenElementIndex);
		case ISSUE:
			return new IssueSearchHit(source, bestTokens, project, issueIndex);
		case COMMIT:
			return new CommitSearchHit(source, bestTokens, project, userAliasLookup, logIndex);
		default:
			// Every source type handled by isContainedType must also be handled here; otherwise
			// the search fails with this error.
			throw new AssertionError("Unknown source type " + source.getSourceType());
		}
	}

	/**
	 * Create the list of all best matches of the search hits. A best match for a token is the token which is closest in
	 * distance to the base token.
	 */
	private static List<List<SearchToken>> determineClosestTokensList(List<List<SearchToken>> tokensPerTerm) {
		for (List<SearchToken> tokens : tokensPerTerm) {
			// Sorts in place by offset. findBestMatch relies on this order for its binary search.
			Collections.sort(tokens, Comparator.comparingInt(SearchToken::getOffset));
		}

		List<List<SearchToken>> results = new ArrayList<>();

		// Each occurrence of the first term anchors at most one hit. A source with n first-term
		// tokens can yield up to n hits.
		for (SearchToken firstToken : tokensPerTerm.get(0)) {
			expandTermTokens(firstToken, tokensPerTerm).ifPresent(results::add);
		}

		return results;
	}

	/** Create a list consisting of a token for each source. */
	private static Optional<List<SearchToken>> expandTermTokens(SearchToken firstToken,
			List<List<SearchToken>> tokensPerTerm) {
		List<SearchToken> result = new ArrayList<>();
		result.add(firstToken);

		for (int i = 1; i < tokensPerTerm.size(); i++) {
			// Each term's token is searched near the token chosen for the previous term, not near
			// the first token. The chain can therefore span more than MAX_DISTANCE overall.
			Optional<SearchToken> next = findBestMatch(CollectionUtils
					.getLast(result), tokensPerTerm.get(i));
			if (!next.isPresent()) {
				return Optional.empty();
			}
			result.add(next.get());
		}

		return Optional.of(result);
	}

	/** Return the token closest to the previous token. */
	private static Optional<SearchToken> findBestMatch(SearchToken previous, List<SearchToken> tokens) {
		if (tokens.isEmpty()) {
			return Optional.empty();
		}

		// binarySearch returns -(insertionPoint) - 1 on a miss, so -index - 2 is the position just
		// before the insertion point, or -1 if none. For offsets [10, 50, 300] and previous offset
		// 60, the search returns -3 and index becomes 1.
		int index = Collections.binarySearch(tokens, previous, Comparator.comparingInt(SearchToken::getOffset));
		if (index < 0) {
			index = -index - 2;
		}

		// The following token is preferred whenever it lies within MAX_DISTANCE, even if the
		// preceding one is closer. In the example, 300 - 60 = 240 is too far, so offset 50 is used
		// (60 - 50 = 10).
		if (index + 1 < tokens.size() &&
				tokens.get(index + 1).getOffset() - previous.getOffset() <= MAX_DISTANCE) {
			return Optional.of(tokens.get(index + 1));
		}

		if (index >= 0 && previous.getOffset() - tokens.get(index).getOffset() <= MAX_DISTANCE) {
			return Optional.of(tokens.get(index));
		}

		return Optional.empty();
	}

	/** Computes the word distance for the given list of search tokens. */
	public static int tokenDistance(List<SearchToken> tokens) {
		// getAsInt throws on an empty list, so callers must pass at least one token.
		int minOffset = tokens.stream().mapToInt(SearchToken::getOffset).min().getAsInt();
		int maxOffset = tokens.stream().mapToInt(SearchToken::getOffset).max().getAsInt();
		return maxOffset - minOffset;
	}

	/**
	 * Tests whether the given source type is in the list of included types or not.
	 */
	private boolean isContainedType(ESearchTokenSourceType sourceType) {
		switch (sourceType) {
		case CODE:
		case PATH:
			return queryTypes.contains(SearchServiceBase.EQueryType.CODE);
		case ISSUE:
			return queryTypes.contains(SearchServiceBase.EQueryType.ISSUES);
		case COMMIT:
			return queryTypes.contains(SearchServiceBase.EQueryType.COMMITS);
		default:
			// Source types without a matching query type are always excluded.
			return false;
		}
	}

	/**
	 * Groups the tokens by their search source. All tokens with a source type that is not part of {@link #queryTypes}
	 * are filtered out before the grouping.
	 *
	 * @param tokens
	 *            the tokens
	 */
	private ListMap<SearchSource, SearchToken> filterAndGroupBySource(List<SearchToken> tokens) {
		ListMap<SearchSource, SearchToken> grouped = new ListMap<>();
		for (SearchToken token : tokens) {
			if (isContainedType(token.getSourceType())) {
				grouped.add(token.getSearchSource(), token);
			}
		}
		return grouped;
	}
}
