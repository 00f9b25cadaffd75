/*
 * Gathers the log query parameters of a request into one object, which the log services pass down
 * to the index wrapper. JAX-RS fills the fields from the query string through the no-argument
 * constructor and the annotated defaults. Code can also build the object directly with the full
 * constructor. The getters expose the range, page and order. getFilterPattern turns the filter
 * text and its two flags into one compiled pattern, and matches applies that pattern to each
 * entry.
 */
package org.solmerio.engine.service.logs;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.ShortLogEntryBase;

/** The query parameters that select log entries: a time range, a page, a message filter and the order. */
public class LogFilteringParams {

	/** The maximum number of entries returned. */
	@QueryParam("max")
	@DefaultValue("100")
	@Parameter(description = "The maximum number of entries returned.")
	private int max;

	/** Only entries written before this time (exclusive, milliseconds since the epoch). */
	@QueryParam("before")
	@DefaultValue("9223372036854775807")
	@Parameter(description = "Only entries written before this time (exclusive, milliseconds since the epoch).")
	private long before;

	/** Only entries written at or after this time (milliseconds since the epoch). */
	@QueryParam("after")
	@DefaultValue("0")
	@Parameter(description = "Only entries written at or after this time (milliseconds since the epoch).")
	private long after;

	/** The number of matching entries skipped before the first one returned. */
	@QueryParam("start")
	@DefaultValue("0")
	@Parameter(description = "The number of matching entries skipped before the first one returned.")
	private int start;

	/** Only entries whose message contains this text (or matches it, if it is a regular expression); all if null. */
	@QueryParam("filter")
	@Parameter(description = "Only entries whose message contains this text, ignoring case, or matches it if regex is set.")
	private String filter;

	/** Whether the newest entries come first. */
	@QueryParam("newest-first")
	@DefaultValue("true")
	@Parameter(description = "Whether the newest entries come first.")
	private boolean newestFirst;

	/** Whether the filter is a regular expression that must match a part of the message. */
	@QueryParam("regex")
	@DefaultValue("false")
	@Parameter(description = "Whether the filter is a regular expression that must match a part of the message.")
	private boolean regex;

	/** Whether the filter is case sensitive. */
	@QueryParam("case-sensitive")
	@DefaultValue("false")
	@Parameter(description = "Whether the filter is case sensitive.")
	private boolean caseSensitive;

	/** Constructor for the query parameters. */
	public LogFilteringParams() {
		// Mirrors the annotated defaults, so an object built in code without arguments selects
		// what a request with no query parameters does: up to 100 entries, newest first, over all
		// time, unfiltered.
		this(100, Long.MAX_VALUE, 0, 0, null, true, false, false);
	}

	/** Constructor. */
	public LogFilteringParams(int max, long before, long after, int start, String filter, boolean newestFirst,
			boolean regex, boolean caseSensitive) {
		this.max = max;
		this.before = before;
		this.after = after;
		this.start = start;
		this.filter = filter;
		this.newestFirst = newestFirst;
		this.regex = regex;
		this.caseSensitive = caseSensitive;
	}

	/** Returns the maximum number of entries returned. */
	public int getMax() {
		return max;
	}

	/** Returns the end of the time range (exclusive). */
	public long getBefore() {
		return before;
	}

	/** Returns the start of the time range (inclusive). */
	public long getAfter() {
		return after;
	}

	/** Returns the number of matching entries skipped. */
	public int getStart() {
		return start;
	}

	/** Returns whether the newest entries come first. */
	public boolean isNewestFirst() {
		return newestFirst;
	}

	/** Returns the filter of the messages as a pattern, or null if all messages pass; an invalid regex is a bad request. */
	public Pattern getFilterPattern() {
		// An empty filter counts as none, so "filter=" in a URL selects everything.
		if (filter == null || filter.isEmpty()) {
			return null;
		}
		try {
			// UNICODE_CASE makes the case folding work beyond ASCII when case is ignored.
			int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
			// Without regex the text is quoted and matched literally, so "a.b" matches only the
			// characters a.b and not axb.
			return Pattern.compile(regex ? filter : Pattern.quote(filter), flags);
		} catch (PatternSyntaxException e) {
			// Only a regex filter can fail here, and the 400 response carries the description of
			// the syntax error.
			throw new BadRequestException("Invalid regular expression in the filter: " + e.getDescription());
		}
	}

	/** Returns whether the entry's message passes the filter pattern (null lets all pass). */
	public static boolean matches(ShortLogEntryBase entry, Pattern filterPattern) {
		// find looks for the pattern anywhere in the message, so a plain filter means "contains".
		// An entry without a message fails every non-null filter.
		return filterPattern == null
				|| (entry.getMessage() != null && filterPattern.matcher(entry.getMessage()).find());
	}
}
