/*
 * Serves the issue treemap: it runs the request's issue query to get issue ids and builds a
 * treemap whose file values count the matching issues that changed each file.
 * loadTreemapParameters stores the query in issueQuery, and computeTreemapNode reads that field,
 * so parameters must be loaded before a node is computed. Layout and colouring come from the
 * inherited treemapRequestOptions, and IssueTreemapBuilder does the counting.
 */
package com.melnevo.service.issues;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapRequestOptions;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.util.List;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;

/** This service returns an issue treemap */
@ASolmeRioService(id = IssueTreemapService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns an issue treemap that shows which files have been changed within the scope of the provided issues.")
@ASolmeRioServiceParameterDocs({
		// Only the query is marked required; width, height, recursive and t are documented as
		// optional, next to the options of TreeMapRequestOptions.
		@ASolmeRioServiceParameterDoc(name = "query", description = "The query", required = true),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
})
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = TreeMapRequestOptions.class)
public class IssueTreemapService extends TreeMapServiceBase<TreeMapNode> {

	/** Service name. */
	public static final String SERVICE_NAME = "issue-treemap";

	/** The issue query. */
	private String issueQuery;

	@Override
	protected void loadTreemapParameters(HttpQuery query) throws BadRequestException, StorageException,
			InternalServiceException {
		super.loadTreemapParameters(query);

		// A request without a query fails here, before the value is read or anything is computed.
		query.requireParameter("query");
		this.issueQuery = query.getStringParameter("query");
	}

	// Only the metric directory index follows historyAccessOption; the issue query and both
	// repository indexes are used without it.
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {

		RepositoryCommitIssueMappingIndex commitMappingIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class,
				null);
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);

		List<String> issueIds;
		try {
			// The query runs with the calling user and both storage systems, and each file's count
			// is taken over the ids it returns.
			issueIds = IssueMetricQueryUtils.runIssueQueryNow(issueQuery, getProjectStorageSystem(),
					getGlobalStorageSystem(), getUser());
		} catch (QueryParsingException | QueryCompilationException e) {
			// Parse and compile errors in the user's query are wrapped in TreeMapBuilderException,
			// because that and StorageException are the only checked exceptions this method
			// declares.
			throw new TreeMapBuilderException("Error in issue query", e);
		}

		// The metric directory index and schema are opened for the requested path, so the builder
		// counts only files of that subtree.
		IssueTreemapBuilder builder = new IssueTreemapBuilder(treemapRequestOptions.includePattern,
				treemapRequestOptions.excludePattern,
				ResourceServiceUtils.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
						historyAccessOption),
				ResourceServiceUtils.getMetricDirectorySchema(uniformPath, getProjectStorageSystem()),
				treemapRequestOptions.areaMetricIndex, treemapRequestOptions.colorMetricDefaultValue,
				treemapRequestOptions.baseColor, issueIds, commitMappingIndex, logFileIndex);
		return builder.buildTreeMap(uniformPath);
	}
}
