/*
 * Provides the ranking and highlighting shared by search hits, while subclasses build the result
 * itself in createSearchResult. The comparator puts the highest summed token weight first, then
 * the smallest token distance from SearchQuery. Remaining ties are broken by project, source type,
 * source name and the first token's offset. Subclasses call addHits with the text their result
 * shows, to attach highlight locations.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.SearchQuery;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A match of all query terms in one source: for each term the occurrence chosen. Hits rank by the summed weight of
 * their occurrences (highest first), then by the distance between them (closest first).
 */
public abstract class SearchHitBase implements Comparable<SearchHitBase> {

	/** The order of hits. */
	private static final Comparator<SearchHitBase> ORDER = Comparator.comparingInt(SearchHitBase::getWeight)
			.reversed().thenComparingInt(hit -> SearchQuery.tokenDistance(hit.tokens))
			.thenComparing(hit -> hit.project).thenComparing(hit -> hit.source.getSourceType())
			.thenComparing(hit -> hit.source.getSourceName())
			.thenComparingInt(hit -> hit.tokens.get(0).getOffset());

	/** The source of the occurrences. */
	protected final SearchSource source;

	/** The occurrence of each term, in the order of the terms. */
	protected final List<SearchToken> tokens;

	/** The project (id or alias) searched. */
	protected final String project;

	/** Constructor. */
	protected SearchHitBase(SearchSource source, List<SearchToken> tokens, String project) {
		this.source = source;
		this.tokens = tokens;
		this.project = project;
	}

	/** Returns the result to show for the hit, or null if its source is gone. */
	public abstract SearchResult createSearchResult() throws StorageException;

	/** Returns the summed weight of the occurrences. */
	private int getWeight() {
		// Example: weights 3 and 2 sum to 5, so this hit ranks before one summing to 4, whatever
		// the distances.
		return tokens.stream().mapToInt(SearchToken::getWeight).sum();
	}

	/**
	 * Adds the locations of the occurrences that stand in the text (not those matched by an id) to the result, by
	 * offset, each once.
	 */
	protected void addHits(SearchResult result, String text) {
		// The sorted set records the offsets already added, so two terms matching at the same
		// offset yield a single location.
		TreeSet<Integer> offsets = new TreeSet<>();
		for (SearchToken token : tokens) {
			// startsWith with an offset checks that the token text really stands at that offset in
			// the given text. A negative or too-large offset simply yields false. The offset is
			// recorded only after that check passes. Example: in "fix parser", the token "parser"
			// at 4 is added and at 0 is not.
			if (text.startsWith(token.getText(), token.getOffset()) && offsets.add(token.getOffset())) {
				result.addHit(new SearchHitLocation(token.getOffset(), token.getText().length()));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(SearchHitBase other) {
		return ORDER.compare(this, other);
	}
}
