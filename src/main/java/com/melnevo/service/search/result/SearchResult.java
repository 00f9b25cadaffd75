package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A single result (line in the short preview) */
@ExportToTypeScript
public class SearchResult {

	/** Title describing the result, e.g. class, file enclosing the row */
	@JsonProperty("title")
	private final String title;

	/** The link to redirect to the exact row position */
	@JsonProperty("url")
	private final String url;

	/** The project of this result */
	@JsonProperty("project")
	private final String project;

	/** Additional info about the result such as the information retrieved from the entity (e.g. code) */
	@JsonProperty("infos")
	@ExportAsType("Array<CommitResultInfo | CodeResultInfo | IssueResultInfo>")
	protected final List<IResultInfo> infos = new ArrayList<>();

	/** The positions of search hits inside the source */
	@JsonProperty("hits")
	private final List<SearchHitLocation> hits = new ArrayList<>();

	/**
	 * The index of the first search hit line, if the search result uses search hits (null if it does not)
	 */
	@JsonProperty("firstSearchHitLine")
	private Integer firstSearchHitLine;

	/** Constructor */
	public SearchResult(String title, String url, String project) {
		// Title, URL and project are stored as given, and null values are not rejected.
		this.title = title;
		this.url = url;
		this.project = project;
	}

	/** Add detailed information about the entity (code, commit, issue) */
	public void addInfo(IResultInfo info) {
		infos.add(info);
	}

	/** Add a concrete result to the search result */
	public void addHit(SearchHitLocation hit) {
		// Hits are kept in the order added, and duplicates are not removed.
		hits.add(hit);
	}

	/** Setter */
	public void setFirstSearchHitLine(Integer firstSearchHitLine) {
		// A null value means the result does not use search-hit lines.
		this.firstSearchHitLine = firstSearchHitLine;
	}

	/** Getter */
	public String getTitle() {
		return title;
	}

	/** Getter */
	public String getUrl() {
		return url;
	}

	/** Getter */
	public String getProject() {
		return project;
	}

	/** True if there are no search hit values */
	public boolean hitsAreEmpty() {
		// Only the base hits list is checked. IssueSearchResult puts its hits in separate lists,
		// so this stays true for issue results.
		return hits.isEmpty();
	}

}
