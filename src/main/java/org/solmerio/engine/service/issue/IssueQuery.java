/*
 * Compiles a small boolean query language over issue fields into a Predicate, which matches then
 * applies to each issue. The constructor first splits the text into tokens with one regular
 * expression. A recursive-descent parser (parseOr, parseAnd, parseUnary) then consumes the tokens
 * through the shared cursor next and builds the predicate bottom-up. NOT binds tightest, then AND,
 * then OR, and a parenthesis starts again at OR. All parsing happens in the constructor, so an
 * instance is either fully compiled or never created.
 */
package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.query.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;

/**
 * A compiled issue query. The language: comparisons "field = 'value'", "field != 'value'" and "field ~ 'text'"
 * (contains, ignoring case), joined with AND, OR and NOT (any case) and parentheses. Fields: id, subject, status,
 * assignee, parent, url.
 */
public class IssueQuery {

	/** The fields by name. */
	private static final Map<String, Function<MelnevoIssue, String>> FIELDS = Map.of("id", MelnevoIssue::getId,
			"subject", MelnevoIssue::getSubject, "status", MelnevoIssue::getStatus, "assignee",
			MelnevoIssue::getAssignee, "parent", MelnevoIssue::getParentId, "url", MelnevoIssue::getUrl);

	/** The tokens: a quoted literal, an operator, a parenthesis or a word. */
	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|!=|=|~|\\(|\\)|[^\\s=!~()']+)");

	/** The tokens of the query. */
	private final List<QueryToken> tokens = new ArrayList<>();

	/** The position of the next token. */
	private int next;

	/** The compiled query. */
	private final Predicate<MelnevoIssue> predicate;

	/** Parses and compiles the query. */
	public IssueQuery(String query) throws QueryParsingException, QueryCompilationException {
		Matcher matcher = TOKEN.matcher(query);
		int position = 0;
		// Stops once only whitespace remains, so trailing spaces add no token. An empty or blank
		// query yields no tokens and then fails in parseUnary at the end of the query.
		while (position < query.length() && !query.substring(position).isBlank()) {
			// The match must begin exactly at position, because a later match would mean
			// characters were skipped. An unterminated quote or a lone ! fails here, since no
			// alternative accepts them.
			if (!matcher.find(position) || matcher.start() != position) {
				throw new QueryParsingException("Unexpected character", new QueryToken(
						query.substring(position, position + 1), position));
			}
			// Records the token text without its leading whitespace, together with its offset in
			// the query for error reports.
			tokens.add(new QueryToken(matcher.group(1), matcher.start(1)));
			position = matcher.end();
		}
		predicate = parseOr();
		// Parsing stops at the first token that cannot continue an expression, such as a stray )
		// or two comparisons with no AND or OR between them. Any tokens left over are a parse
		// error.
		if (next < tokens.size()) {
			throw new QueryParsingException("Unexpected token", tokens.get(next));
		}
	}

	/** Returns whether the issue matches. */
	public boolean matches(MelnevoIssue issue) {
		return predicate.test(issue);
	}

	/** Parses disjunctions. */
	private Predicate<MelnevoIssue> parseOr() throws QueryParsingException, QueryCompilationException {
		Predicate<MelnevoIssue> result = parseAnd();
		// Each OR operand is a full AND chain, so "status = 'x' or id = 'y' and url = 'z'" means
		// status OR (id AND url).
		while (nextIs("or")) {
			next++;
			result = result.or(parseAnd());
		}
		return result;
	}

	/** Parses conjunctions. */
	private Predicate<MelnevoIssue> parseAnd() throws QueryParsingException, QueryCompilationException {
		Predicate<MelnevoIssue> result = parseUnary();
		while (nextIs("and")) {
			next++;
			result = result.and(parseUnary());
		}
		return result;
	}

	/** Parses negations, parentheses and comparisons. */
	private Predicate<MelnevoIssue> parseUnary() throws QueryParsingException, QueryCompilationException {
		QueryToken token = take("Expected a field, NOT or (");
		if (token.getText().equalsIgnoreCase("not")) {
			// NOT covers only the next unary term, so "not status = 'open' and id = '1'" negates
			// just the status test. NOTs may be nested.
			return parseUnary().negate();
		}
		if (token.getText().equals("(")) {
			Predicate<MelnevoIssue> inner = parseOr();
			// take has already moved past the token, so next - 1 points at the token that should
			// have been ).
			if (!take("Expected )").getText().equals(")")) {
				throw new QueryParsingException("Expected )", tokens.get(next - 1));
			}
			return inner;
		}
		// Field names match in any case because of the lowercasing.
		Function<MelnevoIssue, String> field = FIELDS.get(token.getText().toLowerCase());
		QueryToken operator = take("Expected =, != or ~");
		QueryToken literal = take("Expected a quoted value");
		if (!literal.getText().startsWith("'")) {
			throw new QueryParsingException("Expected a quoted value", literal);
		}
		// The field is checked only after the operator and literal are read, so a malformed
		// comparison reports a parse error even when the field is unknown.
		if (field == null) {
			throw new QueryCompilationException("Unknown issue field " + token.getText(), token.getText());
		}
		// Drops the enclosing quotes and turns each doubled quote back into one: 'it''s' becomes
		// it's.
		String value = literal.getText().substring(1, literal.getText().length() - 1).replace("''", "'");
		switch (operator.getText()) {
		case "=":
			return issue -> value.equals(field.apply(issue));
		case "!=":
			return issue -> !value.equals(field.apply(issue));
		case "~":
			// Contains ignores case on both sides, and a null field value never matches. With = a
			// null value counts as unequal, and with != it matches.
			return issue -> field.apply(issue) != null
					&& field.apply(issue).toLowerCase().contains(value.toLowerCase());
		default:
			// Reached when the operator slot holds a word, a parenthesis or a literal.
			throw new QueryParsingException("Expected =, != or ~", operator);
		}
	}

	/** Returns whether the next token is the keyword. */
	private boolean nextIs(String keyword) {
		return next < tokens.size() && tokens.get(next).getText().equalsIgnoreCase(keyword);
	}

	/** Returns the next token, or fails with the message at the end of the query. */
	private QueryToken take(String message) throws QueryParsingException {
		if (next >= tokens.size()) {
			// There is no token to point at, so the error carries null in place of a token.
			throw new QueryParsingException(message + " at the end of the query", null);
		}
		return tokens.get(next++);
	}
}
