/*
 * Answers an autocomplete request by choosing a suggestion source from the token's prefix. "file:"
 * leads to path suggestions, "rev:" to revision ids from each project's repository log, and
 * "issue:" to issue ids. Any other token gets code-token and path suggestions for its last
 * space-separated word only, with the earlier words put back in front of each result. Each helper
 * walks the visible searched projects in order, resolving aliases through the global project
 * index, and collects into a set, so duplicates collapse. The sorted result is then cut to
 * max_matches and serialized.
 */
package com.melnevo.service.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service that provides possible completions for a query. The interface is implicitly defined by the requirements of the
 * Google Closure auto-completer.
 */
@ASolmeRioService(id = "search-autocomplete", type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service that provides possible completions for a query. "
		+ "The interface is implicitly defined by the requirements of the Google Closure auto-completer.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "list of strings with suggestions.", description = "Returns the suggestions.")
@ASolmeRioServiceParameterDocs({
	@ASolmeRioServiceParameterDoc(name = "token", required = true, description = "The string/query that should be auto-completed."),
	@ASolmeRioServiceParameterDoc(name = "project", required = false, description = "The project the search should be restricted to."),
	@ASolmeRioServiceParameterDoc(name = "max_matches", required = false, description = "The maximal number of matches to return. Defaults to 10.") })
public class SearchAutocompletionService extends SearchServiceBase {

	/** Prefix for suggestion queries that are restricted to only file paths. */
	private static final String FILE_SUGGESTION_QUERY_PREFIX = "file:";

	/** Prefix for suggestion queries that are related to commit revisions. */
	private static final String REVISION_SUGGESTION_QUERY_PREFIX = "rev:";

	/** Prefix for suggestion queries that are related to tickets. */
	private static final String ISSUE_SUGGESTION_QUERY_PREFIX = "issue:";

	/** Separator for additional information in suggestions. */
	private static final String SUGGESTION_QUERY_SEPARATOR = " \u2022 ";

	/** {@inheritDoc} */
	@Override
	public HttpResult processSearchQuery(HttpQuery query) throws ServiceException, StorageException {
		// Only the first value of the token parameter is used.
		String token = query.getParameters().get("token")[0];
		// The long parameter defaults to 10 and is narrowed to int.
		int maxMatches = (int) query.getLongParameter("max_matches", 10);

		List<String> result = determineSuggestions(token, maxMatches);
		// Helpers can return more than maxMatches because the file helper checks the count only
		// after a whole project. For example, if max is 10 and one project yields 14, subList(0,
		// 10) keeps the first 10 of the sorted list.
		if (result.size() > maxMatches) {
			result = result.subList(0, maxMatches);
		}

		return serializeObjectToHttp(result, query);
	}

	/** Determines suggestions for the frontend. */
	private List<String> determineSuggestions(String token, int numSuggestions) throws StorageException,
			ServiceException {

		// Opened once and handed to every helper so project aliases can be resolved to ids.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		Set<String> suggestions = new HashSet<>();
		// Prefixes are tested in this order and only one is stripped, so "file:rev:x" searches
		// files for "rev:x".
		if (token.startsWith(FILE_SUGGESTION_QUERY_PREFIX)) {
			token = token.substring(FILE_SUGGESTION_QUERY_PREFIX.length());
			// true limits the result to path matches, dropping raw token texts.
			suggestions = determineFileSuggestions(token, numSuggestions, projectIndex, true);
		} else if (token.startsWith(REVISION_SUGGESTION_QUERY_PREFIX)) {
			token = token.substring(REVISION_SUGGESTION_QUERY_PREFIX.length());
			suggestions = determineRevisionSuggestions(token, numSuggestions, projectIndex);
		} else if (token.startsWith(ISSUE_SUGGESTION_QUERY_PREFIX)) {
			token = token.substring(ISSUE_SUGGESTION_QUERY_PREFIX.length());
			suggestions = determineIssueSuggestions(token, numSuggestions, projectIndex);
		} else {
			// if its not a file query we check if we can work with multiple query
			// terms by trimming everything but last term from query
			int spaceIndex = token.lastIndexOf(" ");
			String prefix;
			if (spaceIndex < 0) {
				prefix = "";
			} else {
				prefix = token.substring(0, spaceIndex + 1);
				token = token.substring(prefix.length());
			}
			// false also admits plain token texts, not only file: suggestions.
			suggestions = determineFileSuggestions(token, numSuggestions, projectIndex, false);
			return CollectionUtils.map(CollectionUtils.sort(suggestions),
					suggestion -> prefix + suggestion);
		}
		// Prefixed branches already build full suggestions, so they are only sorted here.
		return CollectionUtils.sort(suggestions);
	}

	/**
	 * Determines suggestions for the frontend. If <code>fileSearchOnlyPathMatches</code> is {@code true}, only
	 * suggestions matching the path are returned, otherwise other suggestions are included.
	 */
	private Set<String> determineFileSuggestions(String token, int numSuggestions, ProjectIndex projectIndex,
			boolean fileSearchOnlyPathMatches) throws StorageException, ServiceException {
		// Tokens shorter than two characters give no suggestions; this includes a bare "file:"
		// whose remainder is empty.
		if (token.length() < 2) {
			return Collections.emptySet();
		}

		Set<String> suggestions = new HashSet<>();

		for (String projectOrAlias : getVisibleSearchedProjects()) {
			String projectId = projectIndex.resolveAlias(projectOrAlias);
			InvertedCodeSearchIndex invertedSearchIndex = getIndexLayer()
					.openNonHistorizedProjectIndex(InvertedCodeSearchIndex.class, projectId);

			// we fetch suggestions from both indexes until we find the requested
			// amount

			List<SearchToken> tokens = invertedSearchIndex.getTokensByPrefix(token.toLowerCase(), numSuggestions);
			// The inverted index is searched with the lowercased token and asked for at most
			// numSuggestions tokens per project.
			convertSearchTokensToSuggestions(tokens, fileSearchOnlyPathMatches, projectOrAlias, suggestions);

			// Paths come from the head of the project's default branch.
			PathLookupIndex pathLookupIndex = getIndexLayer().openProjectIndex(projectId,
					PathLookupIndex.class,
					HistoryAccessOption.readHead(getDefaultBranchName(projectId)));
			// Unlike the inverted-index lookup above, the suffix lookup uses the token with its
			// original case.
			List<String> paths = pathLookupIndex.lookupSuffix(token);

			for (String path : paths) {
				suggestions.add(createFileSuggestion(projectOrAlias, path));
			}
			CollectionUtils.sort(suggestions);
			// Checked only after both lookups for a project, so one project can push the set past
			// the limit; the caller trims it.
			if (suggestions.size() >= numSuggestions) {
				return suggestions;
			}
		}
		return suggestions;
	}

	private Set<String> determineRevisionSuggestions(String token, int numSuggestions, ProjectIndex projectIndex)
			throws ServiceException, StorageException {
		if (token.length() < 2) {
			return Collections.emptySet();
		}

		Set<String> suggestions = new HashSet<>();
		for (String projectOrAlias : getVisibleSearchedProjects()) {
			String projectId = projectIndex.resolveAlias(projectOrAlias);
			RepositoryLogIndex index = getIndexLayer().openNonHistorizedProjectIndex(RepositoryLogIndex.class,
					projectId);

			// The whole log between the oldest and newest timestamps is scanned.
			List<RepositoryLogEntry> entries = index.getEntries(index.getOldestTimestamp(),
					index.getNewestTimestamp() + 1);
			for (RepositoryLogEntry entry : entries) {
				String revision = entry.getRevision();
				// The prefix match is case-sensitive.
				if (revision.startsWith(token)) {
					// Produces for example "rev:abc123 • projA • repo1", joining the revision, the
					// project name as requested and the repository identifier with the bullet
					// separator.
					suggestions.add(REVISION_SUGGESTION_QUERY_PREFIX + revision + SUGGESTION_QUERY_SEPARATOR
							+ projectOrAlias + SUGGESTION_QUERY_SEPARATOR + entry.getRepositoryIdentifier());
				}
				// Checked after every entry, including non-matching ones, and the return also
				// skips the remaining projects.
				if (suggestions.size() >= numSuggestions) {
					return suggestions;
				}
			}
		}
		return suggestions;
	}

	private Set<String> determineIssueSuggestions(String token, int numSuggestions, ProjectIndex projectIndex)
			throws StorageException, ServiceException {
		if (token.length() < 2) {
			return Collections.emptySet();
		}
		Set<String> suggestions = new HashSet<>();

		for (String projectOrAlias : getVisibleSearchedProjects()) {
			String projectId = projectIndex.resolveAlias(projectOrAlias);
			IssueIndex index = getIndexLayer().openNonHistorizedProjectIndex(IssueIndex.class, projectId);

			// Looks up issues whose ids start with the token, passed as a one-element list.
			PairList<String, MelnevoIssue> issues = index.getEntriesStartingWith(Arrays.asList(token));
			for (String issue : issues.getFirstList()) {
				// Produces for example "issue:ABC-12 • projA"; only issue ids are used, not the
				// issue objects.
				suggestions.add(ISSUE_SUGGESTION_QUERY_PREFIX + issue + SUGGESTION_QUERY_SEPARATOR + projectOrAlias);

				// Returning here ends the search across all remaining projects once the limit is
				// reached.
				if (suggestions.size() >= numSuggestions) {
					return suggestions;
				}
			}
		}
		return suggestions;
	}

	/**
	 * Converts the given tokens into suggestions which are added to the given set.
	 * If <code>onlyPathMatches</code> is {@code true}, only sub-strings in a file path are considered as
	 * suggestions.
	 */
	private static void convertSearchTokensToSuggestions(List<SearchToken> tokens,
			boolean onlyPathMatches,
			String project,
			Set<String> suggestions) {
		for (SearchToken token : tokens) {
			// Only path tokens yield file: suggestions, built from the token's source name rather
			// than its text.
			if (token.getSourceType() == ESearchTokenSourceType.PATH) {
				suggestions.add(createFileSuggestion(project, token.getSourceName()));
			}
			// When path matches are not required, every token's text is also suggested, whatever
			// its source type.
			if (!onlyPathMatches) {
				suggestions.add(token.getText());
			}
		}
	}

	/** Create a suggestion with the file prefix for the given path and project. */
	private static String createFileSuggestion(String project, String path) {
		// For example, project "projA" and path "src/Main.java" give "file:projA/src/Main.java".
		return FILE_SUGGESTION_QUERY_PREFIX + project + "/" + path;
	}

}
