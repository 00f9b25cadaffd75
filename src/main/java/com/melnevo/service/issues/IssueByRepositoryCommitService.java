/*
 * Maps a list of commits to the issues linked to each. Commit strings are taken from the query by
 * a shared helper and parsed. The mapping index then returns one list of issue IDs per commit,
 * which may be null. All distinct IDs are fetched from the issue index in one batch with user
 * names resolved, and the per-commit ID lists are turned back into issue lists in request order.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.service.commits.CommitAssociationIndexQueryServiceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Service for looking up the issues associated to repository commits.
 */
@ASolmeRioService(id = "issue-by-repository-commit/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the issues associated with the given commits.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<List<UserResolvedMelnevoIssue>>", description = "The issues associated with the commits in string format separated by comma after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "List<List<UserResolvedMelnevoIssue>>", description = "The issues associated with the commits from the request body. The body must contain a json list of commits as strings.") })
public class IssueByRepositoryCommitService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// POST is accepted as well, alongside the documented GET and PUT.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST, EHttpMethod.PUT);
		getPermissions().checkReadCurrentProject();

		RepositoryCommitIssueMappingIndex commitIssueMappingIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

		List<CommitDescriptor> commits = parseCommits(CommitAssociationIndexQueryServiceBase.getCommitStringsFromQuery(query));

		List<List<String>> issueIds = commitIssueMappingIndex.getIssuesForCommits(commits);

		// Collecting the IDs into a set means an issue shared by several commits is fetched only
		// once.
		Set<String> allIssueIds = extractAllIssueIds(issueIds);

		Map<String, MelnevoIssue> issueLookup = new HashMap<>();
		// The set is copied to a list so that the position of each ID lines up with the position
		// of its issue in the batch result.
		List<String> allIssuesIdsList = new ArrayList<>(allIssueIds);

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<MelnevoIssue> issueList = UserResolvedMelnevoIssue.resolveUsers(issueIndex.getValues(allIssuesIdsList),
				userAliasLookup);
		// Pairs IDs and issues by index, which requires getValues and resolveUsers to return one
		// entry per requested ID in the same order. For example, IDs [A, B] with issues [a, b]
		// give A->a and B->b.
		for (int i = 0; i < issueList.size(); i++) {
			issueLookup.put(allIssuesIdsList.get(i), issueList.get(i));
		}

		List<List<MelnevoIssue>> result = createResult(issueIds, issueLookup);

		return serializeObjectToHttp(result, query);
	}

	// Keeps one output entry per commit. A null ID list stays null, while IDs that have no issue
	// in the lookup are dropped; for example, [[A, X], null] with only A known gives [[a], null].
	private static List<List<MelnevoIssue>> createResult(List<List<String>> issueIds,
			Map<String, MelnevoIssue> issueLookup) {
		List<List<MelnevoIssue>> result = new ArrayList<>();

		for (List<String> issueIdList : issueIds) {
			if (issueIdList != null) {
				List<MelnevoIssue> issues = issueIdList.stream()
						.map(issueLookup::get)
						.filter(Objects::nonNull)
						.collect(Collectors.toList());
				result.add(issues);
			} else {
				result.add(null);
			}
		}
		return result;
	}

	// Null entries are skipped, so the set holds only real IDs.
	private static Set<String> extractAllIssueIds(List<List<String>> issueIds) {
		Set<String> allIssueIds = new HashSet<>();
		for (List<String> issueIdList : issueIds) {
			if (issueIdList != null) {
				allIssueIds.addAll(issueIdList);
			}
		}
		return allIssueIds;
	}

}
