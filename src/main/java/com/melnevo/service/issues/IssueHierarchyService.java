/*
 * Serves a GET request that takes an issue id from the request target, climbs parent links to the
 * topmost ancestor that can be found, and returns that ancestor as the root of a tree of all its
 * descendants. process does the upward walk and records each ancestor's id as it goes.
 * getChildrenOfIssue then builds the tree downward by running one "parent='<id>'" issue query per
 * node and recursing into each result. IssueHierarchy is the serialized tree node, and only the
 * root node carries the list of traversed ancestor ids.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides the hierarchy of the issue with the given ID. This endpoint returns the
 * topmost parent of the requested issue together with all of its (transitive) child issues
 * and the IDs of the parent issues that were traversed.
 */
@ASolmeRioService(id = "issue-hierarchy/", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the hierarchy of issues the given issue is part of.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "IssueHierarchyElement", description = "Root element of the issue hierarchy of the requested issue.")
public class IssueHierarchyService extends SolmeRioServiceBase {

	// Field name placed in the query string "parent='<id>'" that getChildrenOfIssue runs to find
	// the direct children of an issue.
	private static final String ISSUE_QUERY_PARAMETER_PARENT = "parent";

	/**
	 * @see SolmeRioServiceBase
	 *
	 * This service expects the ID as a path parameter. The response will be the
	 * {@link IssueHierarchy} for the request issue. The root of the hierarchy is the
	 * topmost parent issue of the requested issue.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The read permission is checked before the id is validated or any index is opened, so a
		// caller without access is refused before any lookup happens.
		getPermissions().checkReadCurrentProject();

		// The target is the part of the request path after the service id, and it is taken as the
		// issue id; a null or empty value is rejected with a 400 below.
		String issueId = query.getTarget();

		if (StringUtils.isEmpty(issueId)) {
			throw new BadRequestException(
					"No issue id provided: To look up the hierarchy of an issue, an issue id has to be provided.");
		}

		// This single index instance serves every lookup in the request, both during the upward
		// walk and in the recursive child lookups.
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		// getValue yields null for an unknown id, and that case is reported as a bad request
		// rather than as not found.
		MelnevoIssue originatingIssue = issueIndex.getValue(issueId);

		if (originatingIssue == null) {
			throw new BadRequestException("For the provided issue id, no issue was found.");
		}

		// Ancestor ids are collected in the order they are visited, nearest parent first, and the
		// requested issue itself is not included. Example: for C with parent B, whose parent is A,
		// the list becomes [B, A] and A becomes the root.
		List<String> allParentIssueIds = new ArrayList<>();

		// Get all parent issues:
		while (!StringUtils.isEmpty(originatingIssue.getParentId())) {
			MelnevoIssue current = issueIndex.getValue(originatingIssue.getParentId());

			// A missing parent ends the walk instead of failing the request, so the hierarchy is
			// rooted at the highest issue that could be loaded.
			if (current == null) {
				getLogger().warn("Did not find parent issue " + originatingIssue.getParentId()
						+ " of issue " + originatingIssue.getId()
						+ ". Maybe connection problems during issue retrieval occurred?");
				break;
			}

			originatingIssue = current;
			allParentIssueIds.add(originatingIssue.getId());
		}

		// Only the root receives the path list; every descendant is built with the two-argument
		// constructor and so has a null path.
		IssueHierarchy result = new IssueHierarchy(originatingIssue, getChildrenOfIssue(originatingIssue, issueIndex), allParentIssueIds);

		return serializeObjectToHttp(result, query);
	}

	private List<IssueHierarchy> getChildrenOfIssue(MelnevoIssue issue, IssueIndex issueIndex) throws StorageException, ServiceException {
		List<String> childrenIssueIds;
		try {
			// One query runs for each node in the subtree, and the recursion is as deep as the
			// tree.
			childrenIssueIds = IssueMetricQueryUtils.runIssueQueryNow(ISSUE_QUERY_PARAMETER_PARENT + "='" + issue.getId() + "'", getProjectStorageSystem(),
					getGlobalStorageSystem(), getUser());
		} catch (QueryParsingException | QueryCompilationException e) {
			// The query text is built here rather than taken from the caller, so parsing and
			// compilation errors are reported as internal errors.
			throw new InternalServiceException("Failed fetching issue hierarchy.", e);
		}

		List<IssueHierarchy> children = new ArrayList<>();
		for (String childIssueId : childrenIssueIds) {
			MelnevoIssue childIssue = issueIndex.getValue(childIssueId);
			// Builds the tree depth-first; children appear in the order the query returned their
			// ids.
			children.add(new IssueHierarchy(childIssue, getChildrenOfIssue(childIssue, issueIndex)));
		}

		return children;
	}

	/**
	 * Represents the IssueHierarchy for a specific issue.
	 */
	@ExportToTypeScript
	static class IssueHierarchy {

		private static final String ID_PROPERTY = "id";
		private static final String SUBJECT_PROPERTY = "subject";
		private static final String CHILDREN_PROPERTY = "children";
		private static final String STATUS_PROPERTY = "status";
		private static final String PATH_TO_ISSUE_OF_INTEREST_PROPERTY = "pathToIssueOfInterest";

		@JsonProperty(ID_PROPERTY)
		final String id;

		@JsonProperty(SUBJECT_PROPERTY)
		private final String subject;

		@JsonProperty(STATUS_PROPERTY)
		private final String status;

		@JsonProperty(CHILDREN_PROPERTY)
		private List<IssueHierarchy> children;

		@JsonProperty(PATH_TO_ISSUE_OF_INTEREST_PROPERTY)
		private final List<String> pathToIssueOfInterest;

		/**
		 * Used for every non-root node, which leaves pathToIssueOfInterest null.
		 */
		public IssueHierarchy(MelnevoIssue issue, List<IssueHierarchy> children) {
			this(issue, children, null);
		}

		public IssueHierarchy(MelnevoIssue issue, List<IssueHierarchy> children, List<String> pathToIssueOfInterest) {
			this.id = issue.getId();
			this.subject = issue.getSubject();
			this.status = issue.getStatus();
			this.children = children;
			this.pathToIssueOfInterest = pathToIssueOfInterest;
		}

		/**
		 * Jackson uses this constructor to rebuild a node from JSON, mapping each named property
		 * to the matching parameter.
		 */
		@JsonCreator
		public IssueHierarchy(@JsonProperty(ID_PROPERTY) String id,
							  @JsonProperty(SUBJECT_PROPERTY) String subject,
							  @JsonProperty(STATUS_PROPERTY) String status,
							  @JsonProperty(CHILDREN_PROPERTY) List<IssueHierarchy> children,
							  @JsonProperty(PATH_TO_ISSUE_OF_INTEREST_PROPERTY) List<String> pathToIssueOfInterest) {
			this.id = id;
			this.subject = subject;
			this.status = status;
			this.children = children;
			this.pathToIssueOfInterest = pathToIssueOfInterest;
		}
	}
}
