package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A search result for an issue */
@ExportToTypeScript
public class IssueSearchResult extends SearchResult {
	/** Locations of hits in subject */
	@JsonProperty("subjectHits")
	private final List<SearchHitLocation> subjectHits = new ArrayList<>();

	/** Locations of hits in description */
	@JsonProperty("descriptionHits")
	private final List<SearchHitLocation> descriptionHits = new ArrayList<>();

	/** Length of the subject (used to distinguish it from the hits in the description) */
	@JsonProperty("subjectLength")
	private final int subjectLength;

	/** {@inheritDoc} */
	@Override
	public void addInfo(IResultInfo info) {
		infos.add(info);
	}

	/**
	 * The subject length separates hits in the subject from hits in the description, which follows
	 * one separator character later.
	 */
	public IssueSearchResult(String title, String url, String project, int subjectLength) {
		super(title, url, project);
		this.subjectLength = subjectLength;
	}

	/** Add a concrete result to the search result */
	@Override
	public void addHit(SearchHitLocation hit) {
		// Offsets are counted in the subject, then one separator, then the description. With
		// subjectLength 10, offset 15 becomes description offset 4. An offset equal to
		// subjectLength counts as a subject hit.
		if (hit.getOffset() > subjectLength) {
			descriptionHits.add(new SearchHitLocation(hit.getOffset() - subjectLength - 1, hit.getLength()));
		} else {
			subjectHits.add(hit);
		}
	}
}
