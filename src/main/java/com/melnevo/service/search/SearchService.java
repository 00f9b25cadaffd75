/*
 * Answers a code-search request by reading the query, page and source parameters, gathering hits
 * from each visible project's code, token, issue and commit indices, sorting them, and cutting out
 * one page of results for serialization. The instance fields searchHits, numberOfHits and
 * currentPage are shared between the helper methods, so their order matters. The page is parsed
 * first, hits are filled and sorted next, the page is clamped to the available range, and only
 * then is the page slice turned into results.
 */
package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.service.search.result.SearchHitBase;
import com.melnevo.service.search.result.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for searching the indexed code base, issues and commits. */
@ASolmeRioService(scopes = { ESolmeRioServiceScope.GLOBAL }, id = "code-search")
@ASolmeRioServiceDoc(description = "Provides the possibility to search the indexed code base.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Results", description = "Return the results for the given query "
		+ "(single object of type SearchResultContainer)")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "query", required = true, methods = {
				EHttpMethod.GET }, description = "The query string."),

		@ASolmeRioServiceParameterDoc(name = "project", required = false, description = "The project the search should be restricted to."),

		@ASolmeRioServiceParameterDoc(name = "page", required = false, methods = {
				EHttpMethod.GET }, description = "Which page of the search results to return"),

		@ASolmeRioServiceParameterDoc(name = "source", required = false, methods = {
				EHttpMethod.GET }, description = "In which sources to search. Can be applied multiple times. "
						+ "Possible values: code, issues, commits.") })
public class SearchService extends SearchServiceBase {

	/** The number of hits returned */
	private int numberOfHits = 0;

	/** The list of results */
	private final List<SearchHitBase> searchHits = new ArrayList<>();

	/** The currently viewed page */
	private int currentPage = 1;

	/** The number of results per page. Value = {@value} */
	private static final int RESULTS_PER_PAGE = 10;

	/** Performs the search and serializes the result container. */
	@Override
	public HttpResult processSearchQuery(HttpQuery query) throws StorageException, ServiceException {

		// The alias lookup is built once from global storage and handed to every project search,
		// so each project's hits resolve user names the same way.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		return serializeObjectToHttp(createSearchResult(query, userAliasLookup), query);
	}

	/** Create the SearchResultContainer that contains all relevant information for the search result display. */
	/* package */ SearchResultContainer createSearchResult(HttpQuery query, UserAliasLookup userAliasLookup)
			throws StorageException, ServiceException {
		String searchQuery = query.getStringParameter("query");
		if (StringUtils.isEmpty(searchQuery)) {
			// An empty or missing query returns early with zero hits, page 0 and maxPage 0,
			// skipping page parsing and index access entirely.
			return new SearchResultContainer(CollectionUtils.<SearchResult> emptyList(), 0, 0, 0);
		}

		setCurrentPage(query);

		// The parsed query restricts which kinds of hits (code, issues, commits) are searched.
		fillSearchHits(SearchQuery.parse(searchQuery, getSources(query)), userAliasLookup);

		// Sorting uses the natural ordering of SearchHitBase, so the page slice below depends on
		// that ordering.
		Collections.sort(searchHits);
		numberOfHits = searchHits.size();
		// At least one page always exists: 23 hits give ceil(2.3) = 3 pages, and 0 hits give
		// max(1, 0) = 1 page.
		int maxPage = Math.max(1, (int) Math.ceil(numberOfHits / (double) RESULTS_PER_PAGE));
		// A requested page beyond the last is clamped, e.g. page 7 with 3 pages becomes page 3.
		currentPage = Math.min(currentPage, maxPage);

		// Java evaluates arguments left to right, so collectSearchResults runs before numberOfHits
		// is read and its decrements are included. maxPage was computed from the count before
		// those decrements.
		return new SearchResultContainer(collectSearchResults(), numberOfHits, currentPage, maxPage);
	}

	private List<SearchResult> collectSearchResults() throws StorageException {
		List<SearchResult> searchResults = new ArrayList<>();
		for (int i = 0; i < RESULTS_PER_PAGE; i++) {
			// Maps a slot on the page to an overall index, e.g. page 3 covers indices 20 to 29;
			// with 23 hits only 20, 21 and 22 pass the bound check.
			int index = i + ((currentPage - 1) * RESULTS_PER_PAGE);
			if (index < searchHits.size()) {
				// A hit may turn into no displayable result, in which case the page holds fewer
				// than RESULTS_PER_PAGE entries.
				SearchResult result = searchHits.get(index).createSearchResult();
				if (result != null) {
					searchResults.add(result);
				} else {
					// Hits that yield no result are not counted
					numberOfHits--;
				}
			}
		}
		return searchResults;
	}

	/** Set the page to the value of the page parameter */
	private void setCurrentPage(HttpQuery query) throws BadRequestException {
		// A missing page parameter defaults to 0, and both that and any negative value become page
		// 1.
		currentPage = Math.max(1, (int) query.getLongParameter("page", 0));

	}

	/** Retrieve the sources parameter from the query and parse it into a Set of EQueryType values */
	private static Set<EQueryType> getSources(HttpQuery query) {
		// Without any source parameter, all query types are searched.
		if (query.getParameters().containsKey("source") && query.getParameters().get("source").length > 0) {
			Set<EQueryType> sources = new HashSet<>();
			for (String id : query.getParameters().get("source")) {
				// Unknown source ids are dropped silently, so if every given id is unknown the
				// returned set is empty rather than all types.
				EQueryType queryType = EQueryType.getForID(id);
				if (queryType != null) {
					sources.add(queryType);
				}
			}
			return sources;
		} else {
			return EnumSet.allOf(EQueryType.class);
		}
	}

	/** Fill the searchHits list for the given search query */
	private void fillSearchHits(SearchQuery query, UserAliasLookup userAliasLookup)
			throws StorageException, ServiceException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		for (String projectOrAlias : getVisibleSearchedProjects()) {
			// The name as requested (possibly an alias) is kept for labelling hits, while the
			// resolved project id selects the storage partition.
			searchInProject(projectOrAlias, projectIndex.resolveAlias(projectOrAlias), query, userAliasLookup);
		}
	}

	/** Open all Indices and perform the index query for one single project. */
	private void searchInProject(String projectOrAlias, String projectId, SearchQuery query,
			UserAliasLookup userAliasLookup) throws StorageException {
		SchemaAwareStorageSystem projectPartition = getIndexLayer().openProjectStorageSystem(projectId);
		InvertedCodeSearchIndex invertedSearchIndex = projectPartition.openProjectIndex(InvertedCodeSearchIndex.class,
				null);

		// Token elements are read from the head of the project's default branch.
		TokenElementIndex tokenElementIndex = projectPartition.openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readHead(getDefaultBranchName(projectPartition)));

		IssueIndex issueIndex = projectPartition.openProjectIndex(IssueIndex.class, null);

		RepositoryLogIndex logIndex = projectPartition.openProjectIndex(RepositoryLogIndex.class, null);

		// Hits from every project accumulate in the shared list, which is sorted only after all
		// projects are done.
		searchHits.addAll(query.performSearch(projectOrAlias, invertedSearchIndex, tokenElementIndex,
				issueIndex, logIndex, userAliasLookup));
	}

	/** Container for SearchResult list and meta information about the search result */
	@ExportToTypeScript
	public static class SearchResultContainer {
		/** Returned search results for the current page */
		@JsonProperty("results")
		List<SearchResult> results;

		/** Number of total results */
		@JsonProperty("numberOfHits")
		int numberOfHits;

		/** Number of current result page */
		@JsonProperty("currentPage")
		int currentPage;

		/** The number of result pages */
		@JsonProperty("maxPage")
		int maxPage;

		/** Constructor */
		public SearchResultContainer(List<SearchResult> results, int numberOfHits, int currentPage, int maxPage) {
			this.results = results;
			this.numberOfHits = numberOfHits;
			this.currentPage = currentPage;
			this.maxPage = maxPage;
		}

		/** Getter */
		public List<SearchResult> getResults() {
			return results;
		}

		/** Getter */
		public int getCurrentPage() {
			return currentPage;
		}

		/** Getter */
		public int getMaxPage() {
			return maxPage;
		}
	}
}
