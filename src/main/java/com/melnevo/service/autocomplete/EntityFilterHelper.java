/*
 * Matches each entity's text, got through the text function, against a query compiled once per
 * call, then sorts the matches and caps their number. The stream is lazy, so nothing is matched
 * until the caller consumes it.
 */
package com.melnevo.service.autocomplete;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Stream;

import javax.ws.rs.BadRequestException;

/**
 * Finds the entities whose text matches a search query for autocompletion: as a regular
 * expression, or as a case-insensitive substring.
 */
public class EntityFilterHelper<T> {

	/** Returns the text of an entity that is matched. */
	private final Function<T, String> textFunction;

	/** Constructor for entities matched by their string form. */
	public EntityFilterHelper() {
		// String.valueOf turns a null entity into the text "null", so such an entity still has
		// text to match.
		this(String::valueOf);
	}

	/** Constructor. */
	public EntityFilterHelper(Function<T, String> textFunction) {
		this.textFunction = textFunction;
	}

	/** Returns the matching entities, sorted, at most the given number (all for a negative one). */
	public Stream<T> filter(Collection<T> entities, String searchQuery, boolean regex, int maxResults,
			Comparator<T> comparator) {
		Predicate<String> matcher;
		if (regex) {
			try {
				// CASE_INSENSITIVE with asPredicate finds the pattern anywhere in the text rather
				// than requiring a full match, so the query "ab" matches "xABy".
				matcher = Pattern.compile(searchQuery, Pattern.CASE_INSENSITIVE).asPredicate();
			} catch (PatternSyntaxException e) {
				throw new BadRequestException("Invalid regular expression: " + e.getMessage());
			}
		} else {
			String lowerCaseQuery = searchQuery.toLowerCase();
			matcher = text -> text.toLowerCase().contains(lowerCaseQuery);
		}
		Stream<T> matches = entities.stream().filter(entity -> matcher.test(textFunction.apply(entity)))
				.sorted(comparator);
		// Limiting after sorting keeps the first matches by the comparator; a maxResults of 0
		// gives an empty stream, while -1 keeps every match.
		if (maxResults >= 0) {
			matches = matches.limit(maxResults);
		}
		return matches;
	}
}
