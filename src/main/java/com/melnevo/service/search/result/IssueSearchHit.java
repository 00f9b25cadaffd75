/*
 * Turns a search hit in an issue into a displayable result. createSearchResult looks the issue up
 * by the source's name and titles the result "id: subject". It then marks the term occurrences
 * that lie within the subject text.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;

/** A hit in an issue: its id or subject. */
public class IssueSearchHit extends SearchHitBase {

	/** The issues of the project. */
	private final IssueIndex issueIndex;

	/** Constructor. */
	public IssueSearchHit(SearchSource source, List<SearchToken> tokens, String project, IssueIndex issueIndex) {
		super(source, tokens, project);
		this.issueIndex = issueIndex;
	}

	/** {@inheritDoc} */
	@Override
	public SearchResult createSearchResult() throws StorageException {
		MelnevoIssue issue = issueIndex.getValue(source.getSourceName());
		// The issue is no longer in the index, so there is nothing to show; returning null is what
		// the base contract allows.
		if (issue == null) {
			return null;
		}
		// A null subject becomes the empty string, so the title, the length and addHits all work
		// on a non-null string.
		String subject = issue.getSubject() == null ? "" : issue.getSubject();
		IssueSearchResult result = new IssueSearchResult(issue.getId() + ": " + subject, issue.getUrl(), project,
				subject.length());
		result.addInfo(new IssueResultInfo(issue));
		// Offsets are checked against the subject alone, not against the title with its id prefix.
		addHits(result, subject);
		return result;
	}
}
