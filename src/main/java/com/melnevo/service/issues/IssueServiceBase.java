/*
 * Loads issues by id from the project's issue history index, optionally sorts them, and returns
 * one page for issue services. applyIssueFilters does the loading and slicing and hands ordering
 * to sortIssues. By default sortIssues compares the first number in each id, which
 * getNumberFromIssueId extracts with the shared, immutable ISSUE_NUMBER_PATTERN.
 */
package com.melnevo.service.issues;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.shared.ESortOrder;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for issue services.
 */
public class IssueServiceBase extends ApiBase {

    /**
     * The reluctant parts around a greedy digit group make the group capture the first run of
     * digits in the id, e.g. A1B23 gives 1.
     */
    private static final Pattern ISSUE_NUMBER_PATTERN = Pattern.compile(".*?(\\d+).*?");

    /**
     * Loads the given issues from the {@link IssueHistoryIndex}, sorts them as
     * requested and selects the entries given the <code>startIndex</code> and
     * the <code>maxResults</code>.
     */
    protected List<MelnevoIssue> applyIssueFilters(List<String> issueIds, IssueServiceQueryOptions parameters)
            throws StorageException {

        IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);

        int startIndex = parameters.getStartIndex();
        // A start at or past the end returns an empty page before any issue is loaded, e.g. 5 ids
        // with start 5.
        if (startIndex >= issueIds.size()) {
            return Collections.emptyList();
        }

        int maxResults = parameters.getMaxResults();
        // A negative maximum means no limit, so the page runs from the start to the end of the
        // list.
        if (maxResults < 0) {
            maxResults = issueIds.size();
        }
        // Every id is loaded and sorted before slicing, so the page is cut from the sorted order;
        // e.g. 10 ids, start 8, max 5 give subList(8, 10), two issues.
        List<MelnevoIssue> issues = CollectionUtils.mapWithException(issueIds, index::getById);
        sortIssues(issues, parameters.getSortBy(), parameters.getSortOrder());
        return issues.subList(startIndex, Math.min(issueIds.size(), startIndex + maxResults));
    }

    private static void sortIssues(List<MelnevoIssue> issues, EIssueSortFields sortBy, ESortOrder sortOrder) {
        // Without a sort field the issues stay in the order of the given ids.
        if (sortBy == null) {
            return;
        }

        // Used for any field other than subject: numbered ids compare numerically, so ABC-9
        // precedes ABC-10, numbered ids come before numberless ones, and two numberless ids fall
        // back to string order.
        Comparator<MelnevoIssue> fieldComparator = (firstIssue, secondIssue) -> {

            Optional<Long> optFirstIssueId = getNumberFromIssueId(firstIssue.getId());
            Optional<Long> optSecondIssueId = getNumberFromIssueId(secondIssue.getId());
            if (optFirstIssueId.isPresent() && optSecondIssueId.isPresent()) {
                return optFirstIssueId.get().compareTo(optSecondIssueId.get());
            } else if (optFirstIssueId.isPresent()) {
                return -1;
            } else if (optSecondIssueId.isPresent()) {
                return 1;
            }

            return firstIssue.getId().compareTo(secondIssue.getId());
        };

        if (sortBy == EIssueSortFields.SUBJECT) {
            fieldComparator = Comparator.comparing(issue -> issue.getSubject().toLowerCase());
        }

        // Reversing the whole comparator also moves numberless ids ahead of numbered ones.
        if (sortOrder == ESortOrder.DESCENDING) {
            fieldComparator = fieldComparator.reversed();
        }

        issues.sort(fieldComparator);
    }

    private static Optional<Long> getNumberFromIssueId(String id) {
        if (id == null || id.isEmpty()) {
            return Optional.empty();
        }

        Matcher matcher = ISSUE_NUMBER_PATTERN.matcher(id);
        // The whole id must match, so only ids without any digit give empty; a digit run too long
        // for a long makes parseLong throw NumberFormatException.
        if (matcher.matches()) {
            // returns only the first number from an id; e.g. ABC-12345 -> 12345
            return Optional.of(Long.parseLong(matcher.group(1)));
        }
        return Optional.empty();
    }

}
