package com.melnevo.service.commits;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * A filter for filtering {@link RepositoryLogEntry} either by ignoring revisions or by enforcing the user aliases or
 * groups to be displayed in the result and by filtering for findings churn or alerts.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(
			name = RepositoryLogFilter.COMMIT_TYPES,
			description = "The commit types for which this service should return commits. If omitted, commits for all types are returned.",
			methods = EHttpMethod.GET),
		@ASolmeRioServiceParameterDoc(
			name = RepositoryLogFilter.COMMIT_ATTRIBUTE,
			description = "An optional commit attribute to filter commits by. Must be one of ECommitType.",
			methods = EHttpMethod.GET)
})
public class RepositoryLogFilter {

	// Used when the @QueryParam fields are injected. The setFilteringOptions variants must be
	// called afterwards, because the patterns, resolved users and indexes are only set there.
	public RepositoryLogFilter() {
		// Intentionally left empty
	}

	/** Parameter for filtering by user name or user name patterns */
	static final String FILTER_USERS_PARAMETER = "users";

	/**
	 * The commit types for which this service should return commits. If omitted, commits for all types are returned.
	 */
	public static final String COMMIT_TYPES = "commit-types";

	/**
	 * An optional commit attribute to filter commits by. Must be one of {@link ECommitType}.
	 */
	public static final String COMMIT_ATTRIBUTE = "commit-attribute";

	/**
	 * User names or regex patterns to filter for.
	 */
	@Parameter(description = "User names or regex patterns to filter for.")
	@QueryParam(FILTER_USERS_PARAMETER)
	private Set<String> users;

	/**
	 * Group names or regex patterns to filter for. If set, users belonging to these groups will be displayed. If empty,
	 * all users will be displayed.
	 */
	@Parameter(description = "Group names or regex patterns to filter for.")
	@QueryParam("groups")
	private Set<String> groups;

	/** Entries with this revision key will get filtered. */
	private Set<String> filteredRevisions;

	/**
	 * Index for retrieving findings churn information.
	 */
	private FindingChurnCountIndex findingChurnCountIndex;

	/**
	 * Index for retrieving commit alerts.
	 */
	private CommitAlertIndex commitAlertsIndex;

	/**
	 * List of patterns that shall match the user names of all log entries that should survive the filter step.
	 */
	private List<Pattern> userPatterns;

	/**
	 * List of patterns that shall match the group names of all log entries that should survive the filter step.
	 */
	private List<Pattern> groupPatterns;

	/** The resolve alias version of {@link #users}. */
	private Set<String> resolvedUsers;

	/**
	 * The commit types to show or hide. If omitted, commits for all types are returned.
	 */
	@Parameter(description = "The commit types to show or hide. If omitted, commits for all types are returned.")
	@QueryParam(COMMIT_TYPES)
	private Set<ECommitType> commitTypes;

	/**
	 * The commit attribute to filter by.
	 */
	@Parameter(description = "The commit attribute to filter by.")
	@QueryParam(COMMIT_ATTRIBUTE)
	@DefaultValue("IS_ANY_COMMIT")
	private ECommitAttribute commitAttribute;

	/**
	 * flag to determine if a filter based on data privacy settings should be applied.
	 */
	private boolean doFilterByDataPrivacySettings = false;

	/** The storage system used for the data privacy filtering. */
	private SchemaAwareStorageSystem storageSystem;

	/** The service permissions for the current service invocation. */
	private ServicePermissions permissions;

	/** The current user. */
	private User user;

	private UserAliasLookup userAliasLookup;

	/**
	 * Creates a new filterer which doesn't have {@link #filteredRevisions} specified
	 */
	public RepositoryLogFilter(FindingChurnCountIndex findingChurnCountIndex,
			CommitAlertIndex commitAlertsIndex,
			UserAliasLookup userAliasLookup) {
		// Empty users and groups turn off author filtering. Empty filteredRevisions removes no
		// revisions.
		this(CollectionUtils.emptySet(), findingChurnCountIndex, commitAlertsIndex, CollectionUtils.emptySet(),
				userAliasLookup, CollectionUtils.emptySet());
	}

	/** Create a new filterer. */
	RepositoryLogFilter(Set<String> filteredRevisions,
			FindingChurnCountIndex findingChurnCountIndex,
			CommitAlertIndex commitAlertsIndex,
			Set<String> users,
			UserAliasLookup userAliasLookup,
			Set<String> groups) {
		this.filteredRevisions = filteredRevisions;
		this.findingChurnCountIndex = findingChurnCountIndex;
		this.commitAlertsIndex = commitAlertsIndex;
		// Patterns are case-insensitive. An invalid regex throws here, when the filter is built,
		// not later while filtering.
		this.userPatterns = CollectionUtils.map(users, userRegex -> Pattern.compile(userRegex, Pattern.CASE_INSENSITIVE));
		this.userAliasLookup = userAliasLookup;
		// Stores full names, so any alias of a listed user matches an author that resolves to the
		// same full name.
		this.resolvedUsers = users.stream().map(userAliasLookup::resolveAliasToFullName).collect(Collectors.toSet());
		this.groupPatterns = CollectionUtils.map(groups, groupRegex -> Pattern.compile(groupRegex, Pattern.CASE_INSENSITIVE));
		// commitTypes starts empty. Until types are added, every entry is removed, because an
		// entry is kept only if its types intersect this set.
		this.commitTypes = new HashSet<>();
	}

	/**
	 * Set the basic filtering options. Filtering by revision is not enabled.
	 */
	public void setFilteringOptions(FindingChurnCountIndex findingChurnCountIndex,
									CommitAlertIndex commitAlertsIndex,
									UserAliasLookup userAliasLookup) {
		this.setFilteringOptions(CollectionUtils.emptySet(), findingChurnCountIndex, commitAlertsIndex, userAliasLookup);
	}

	/**
	 * Set the basic filtering options.
	 */
	public void setFilteringOptions(Set<String> filteredRevisions,
									FindingChurnCountIndex findingChurnCountIndex,
									CommitAlertIndex commitAlertsIndex,
									UserAliasLookup userAliasLookup) {
		this.filteredRevisions = filteredRevisions;
		this.findingChurnCountIndex = findingChurnCountIndex;
		this.commitAlertsIndex = commitAlertsIndex;
		this.userAliasLookup = userAliasLookup;
		// Reads the injected users and groups fields, so this only works once those are populated.
		this.userPatterns = CollectionUtils.map(users, userRegex -> Pattern.compile(userRegex, Pattern.CASE_INSENSITIVE));
		this.resolvedUsers = users.stream().map(userAliasLookup::resolveAliasToFullName).collect(Collectors.toSet());
		this.groupPatterns = CollectionUtils.map(groups, groupRegex -> Pattern.compile(groupRegex, Pattern.CASE_INSENSITIVE));
		// Fills in all types only if the query supplied none, so an explicit choice is kept.
		if (commitTypes.isEmpty()) {
			commitTypes.addAll(CollectionUtils.asHashSet(ECommitType.values()));
		}
	}

	/**
	 * Set the filtering options for this log filter for filtering by commit type and commit attribute.
	 *
	 * If the {@link #COMMIT_TYPES} parameter is not set, the filter will not remove any commits for that reason.
	 * Otherwise, the filter will only return commits of the given commit types.
	 */
	public void setFilteringOptions(HttpQuery query) throws BadRequestException {
		List<String> commitTypeNames = query.getStringListParameter(COMMIT_TYPES);
		if (commitTypeNames == null) {
			// No commit-types parameter means every type passes. The set is added to, never
			// cleared, so repeated calls accumulate types.
			commitTypes.addAll(CollectionUtils.asHashSet(ECommitType.values()));
		} else {
			commitTypes.addAll(CollectionUtils.map(commitTypeNames,
				commitTypName -> EnumUtils.valueOfIgnoreCase(ECommitType.class, commitTypName)));
			// Unknown type names map to null and are dropped silently. If every name is unknown,
			// no type is added.
			commitTypes.removeIf(Objects::isNull);
		}

		String commitAttributeName = query.getStringParameter(COMMIT_ATTRIBUTE);
		if (commitAttributeName != null) {
			// Unlike commit types, an unknown attribute name is rejected with a 400 error and is
			// not ignored.
			commitAttribute = EnumUtils.valueOfIgnoreCase(ECommitAttribute.class, commitAttributeName);
			if (commitAttribute == null) {
				throw new BadRequestException("Invalid commit attribute value: " + commitAttributeName);
			}
		}
	}

	/**
	 * Set the privacy-related filtering options for this log filter for filtering by user.
	 */
	public void setPrivacyRelatedFilteringInfo(boolean filterByDataPrivacySettings,
			SchemaAwareStorageSystem storageSystem,
			ServicePermissions permissions, User user) {
		this.doFilterByDataPrivacySettings = filterByDataPrivacySettings;
		this.storageSystem = storageSystem;
		this.permissions = permissions;
		this.user = user;
	}

	/**
	 * Filters the given log entries based the configured filter strategies. This method may modify the input list for
	 * efficiency reasons.
	 *
	 * @return {@code logEntries} with all entries that didn't match the filter removed.
	 */
	public <T extends RepositoryLogEntry> List<T> filter(List<T> logEntries) throws StorageException {
		// The attribute filters run only on entries that survived the cheaper filters, so index
		// lookups are made only for those commits.
		List<T> relevantEntries = getRelevantLogEntries(logEntries);

		// A null attribute (parameter absent and not injected) means no attribute filtering.
		if (commitAttribute == null) {
			return relevantEntries;
		}

		switch (commitAttribute) {
			case IS_ANY_COMMIT:
				return relevantEntries;
			case HAS_FINDINGS_CHURN:
				return getCommitsWithFindingsChurn(relevantEntries);
			case HAS_ALERTS:
				return getCommitsWithAlerts(relevantEntries);
			default:
				CCSMAssert.fail("Unknown commit attribute: " + commitAttribute);
		}
		return null;
	}

	/** Filter the given log entries such that only entries for the configured commit type are returned. */
	private <T extends RepositoryLogEntry> void removeCommitsFromUnmatchedTypes(List<T> relevantEntries) {
		relevantEntries.removeIf(logEntry ->
			CollectionUtils.intersectionSet(commitTypes, logEntry.getCommitTypes()).isEmpty());
	}

	/** Filters the given log entries based the configured filter strategies. */
	private <T extends RepositoryLogEntry> List<T> getRelevantLogEntries(List<T> logEntries)
			throws StorageException {
		// Nulls are removed first because every later step dereferences the entries.
		List<T> result = CollectionUtils.filterNullEntries(logEntries);
		removeFilteredRevisions(result);
		removeLogEntriesOfUnmatchedAuthors(result);
		removeCommitsFromUnmatchedTypes(result);
		// The storage-backed privacy filter runs last, so it only sees entries that passed the
		// in-memory filters.
		return filterByDataPrivacySettings(result);
	}

	/**
	 * Returns true iff (and only iff) the given entry passes through the filter.
	 */
	/* package */ boolean includeInResults(RepositoryLogEntry entry) throws StorageException {
		// Runs the full filter, including the attribute and privacy filters, on a single entry. A
		// null entry is dropped by the null filter, so this returns false for it.
		return filter(Collections.singletonList(entry)).size() == 1;
	}

	/** Removes all entries whose timestamp is contained in {@link #filteredRevisions}. */
	private <T extends RepositoryLogEntry> void removeFilteredRevisions(List<T> logEntries) {
		if (logEntries.isEmpty()) {
			return;
		}
		// Revisions are matched by the decimal string of the timestamp. For example, timestamp
		// 1500000000000 is matched by "1500000000000".
		logEntries.removeIf(logEntry -> filteredRevisions.contains(String.valueOf(logEntry.getTimestamp())));
	}

	/**
	 * Removes all log entries from {@code logEntries} where the log entry's authors doenst match the filtered user
	 * names and whose user isn't part of a filtered group.
	 */
	private <T extends RepositoryLogEntry> void removeLogEntriesOfUnmatchedAuthors(List<T> logEntries) {
		// With no users, user patterns or groups configured, all authors pass.
		if (resolvedUsers.isEmpty() && userPatterns.isEmpty() && groupPatterns.isEmpty()) {
			return;
		}

		// An entry is kept if any of these holds: the author's groups match a group pattern, the
		// author's full name is a listed user, or a user pattern matches the raw author string.
		logEntries.removeIf(logEntry -> {
			String author = logEntry.getAuthor();
			User user = userAliasLookup.resolveAliasToUser(author);
			// Authors that resolve to no user can only pass through the name and pattern checks.
			if (user != null) {
				Set<String> groups = user.getGroupIds();
				if (groupPatterns.stream().anyMatch(
						groupPattern -> groups.stream().anyMatch(group -> groupPattern.matcher(group).find()))) {
					return false;
				}
			}

			if (resolvedUsers.contains(userAliasLookup.resolveAliasToFullName(author))) {
				return false;
			}

			// find() matches substrings, so pattern "ann" also keeps author "Joanna".
			return userPatterns.stream().noneMatch(userPattern -> userPattern.matcher(author).find());
		});
	}

	/**
	 * Filter on the given {@code logEntries} by data privacy settings.
	 *
	 * @return all entries passing the data privacy filter.
	 */
	private <T extends RepositoryLogEntry> List<T> filterByDataPrivacySettings(List<T> logEntries)
			throws StorageException {

		// Skips the storage access when the privacy filter is off or nothing is left to filter.
		if (!doFilterByDataPrivacySettings || logEntries.isEmpty()) {
			return logEntries;
		}

		return RepositoryLogFileUtils.applyDataPrivacyFilterToLog(logEntries, storageSystem, permissions, user,
				userAliasLookup);
	}

	/**
	 * Returns all entries from the given list which have findings churn.
	 *
	 * @return a new list with all entries that did not match the filter left out
	 */
	private <T extends RepositoryLogEntry> List<T> getCommitsWithFindingsChurn(List<T> logEntries)
			throws StorageException {
		List<T> result = new ArrayList<>();
		List<CommitDescriptor> commits = CollectionUtils.map(logEntries, CommitAssociatedObjectBase::getCommit);
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(commits);

		// Relies on getEntries returning one element per commit, in input order, with null for
		// commits that have no churn data.
		for (int i = 0; i < logEntries.size(); ++i) {
			FindingChurnCount findingChurnCount = findingChurnCounts.get(i);
			if (findingChurnCount != null && findingChurnCount.hasFindingsChurn()) {
				result.add(logEntries.get(i));
			}
		}
		return result;
	}

	/**
	 * Returns all entries from the given list which have commit alerts.
	 *
	 * @return a new list with all entries that did not match the filter left out
	 */
	private <T extends RepositoryLogEntry> List<T> getCommitsWithAlerts(List<T> logEntries) throws StorageException {
		List<T> result = new ArrayList<>();
		List<CommitDescriptor> commits = CollectionUtils.map(logEntries, CommitAssociatedObjectBase::getCommit);
		List<CommitAlerts> commitAlerts = commitAlertsIndex.getEntries(commits);

		// Same positional alignment as for the churn counts. A null or zero alert count excludes
		// the entry.
		for (int i = 0; i < logEntries.size(); ++i) {
			if (commitAlerts.get(i) != null && commitAlerts.get(i).getAlertCount() > 0) {
				result.add(logEntries.get(i));
			}
		}

		return result;
	}
}
