/*
 * Supplies the shared helpers for building answers and parsing requests, while each instance
 * handles one query through process. The result helpers wrap text or JSON into HttpResult objects
 * with a MIME type. The parsing helpers read the JSON body, checkbox and enum-list parameters and
 * the commit parameter, and they turn bad input into BadRequestException (400).
 */
package org.solmerio.engine.service.base;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class of the services marked with {@link org.solmerio.engine.service.doc.ASolmeRioService}.
 * One instance answers one request, through {@link #process(HttpQuery)}.
 */
public abstract class SolmeRioServiceBase extends ApiBase {

	/** Answers the request. */
	public abstract HttpResult process(HttpQuery query) throws StorageException, ServiceException;

	/** Creates a plain text result. */
	protected static HttpResult createTextResult(String text) {
		// A null text becomes an empty body rather than null.
		return new HttpResult(EMimeType.PLAIN, text == null ? "" : text);
	}

	/** Creates a plain text result with the header (e.g. a download file name). */
	protected HttpResult createTextResult(String text, Pair<String, String> header) {
		// addHeader returns the result, so the header is added within a single expression.
		return createTextResult(text).addHeader(header);
	}

	/** Creates the result that says the request succeeded: the text "success". */
	public static HttpResult createSuccessResult() {
		return createTextResult("success");
	}

	/** Creates the result that says the request failed: the text "failure". */
	protected HttpResult createFailureResult() {
		return createTextResult("failure");
	}

	/** Creates a JSON result of the object. */
	protected HttpResult serializeObjectToHttp(Object object, HttpQuery query) {
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(object));
	}

	/** Reads the JSON body of the request as the type, or null if the body is empty; throws (400) if invalid. */
	protected <T> T parseObjectFromHttp(HttpQuery query, Class<T> type) throws BadRequestException {
		String content = query.getContent();
		// An empty body is not an error here; callers that need an object use
		// parseObjectFromHttpWithNullCheck.
		if (content.isEmpty()) {
			return null;
		}
		try {
			return JsonUtils.deserializeFromJson(content, type);
		} catch (SolmeRioException e) {
			// A failure to deserialize becomes a 400 that names the expected type and carries the
			// parser's message.
			throw new BadRequestException("Invalid " + type.getSimpleName() + " in request body: " + e.getMessage(), e);
		}
	}

	/** Reads the JSON body of the request as the type; throws (400) if it is missing or invalid. */
	protected <T> T parseObjectFromHttpWithNullCheck(HttpQuery query, Class<T> type) throws BadRequestException {
		T object = parseObjectFromHttp(query, type);
		// This turns the empty-body null of parseObjectFromHttp into a 400.
		if (object == null) {
			throw new BadRequestException("Missing " + type.getSimpleName() + " in request body.");
		}
		return object;
	}

	/** Redirects a browser to the server-relative URL; other callers get the success result. */
	protected HttpResult redirectIfInteractive(HttpQuery query, String url) {
		// Callers that are not browsers get the plain success text instead of a redirect.
		if (!query.isInteractive()) {
			return createSuccessResult();
		}
		// The URL is combined with the server's configured URL prefix before the redirect.
		return HttpResult.createRedirect(
				HttpRequestUtils.getRedirectLocation(url, getServiceInfo().getServerConfiguration().getUrlPrefix()));
	}

	/** Returns whether the checkbox parameter is set: given as "on" or "true". */
	protected static boolean isCheckboxParameterSet(HttpQuery query, String name) {
		String value = query.getStringParameter(name);
		// Calling equalsIgnoreCase on the constant handles a missing parameter, since null gives
		// false; "ON" and "True" both count as set.
		return "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * Returns the enum values of the parameter (repeated or comma separated, any case); with
	 * notEmpty a missing or empty parameter is a bad request.
	 */
	protected static <E extends Enum<E>> Set<E> parseEnumList(Class<E> type, String name, String description,
			boolean notEmpty, HttpQuery query) throws BadRequestException {
		Set<E> values = EnumSet.noneOf(type);
		// A missing parameter is treated as having no values.
		for (String parameter : query.getParameters().getOrDefault(name, new String[0])) {
			// For example, x=read, WRITE&x=read gives {READ, WRITE}: the pieces are trimmed and
			// upper-cased, blank pieces such as the one in "a,,b" are skipped, and the EnumSet
			// drops duplicates.
			for (String value : parameter.split(",")) {
				if (value.trim().isEmpty()) {
					continue;
				}
				try {
					values.add(Enum.valueOf(type, value.trim().toUpperCase()));
				} catch (IllegalArgumentException e) {
					// The message shows the piece untrimmed, as it was given.
					throw new BadRequestException("Invalid " + description + ": " + value);
				}
			}
		}
		// With notEmpty, a parameter made only of commas or blanks fails just like a missing one.
		if (notEmpty && values.isEmpty()) {
			throw new BadRequestException("Parameter " + name + " must name at least one " + description + ".");
		}
		return values;
	}

	/** Returns the history access option of the commit in the parameter "t"; the default branch head without one. */
	protected HistoryAccessOption determineHistoryOption(HttpQuery query) throws StorageException, BadRequestException {
		String commit = query.getStringParameter(AnalysisAwareQueryBasedCachingService.COMMIT_PARAMETER);
		// Without a commit, the head of the default branch is read.
		if (commit == null || commit.isEmpty()) {
			return readDefaultBranchHead();
		}
		// The text, a timestamp that may be prefixed by a branch and a colon, is parsed and then
		// resolved by the overload.
		return determineHistoryOption(UnresolvedCommitDescriptorUtils.parseCommit(commit));
	}
}
