/*
 * Serves the test gap treemap through a GET endpoint that reads coverage sources from the query
 * and a POST endpoint that reads them from form parameters, and both hand off to one shared
 * routine. That routine checks cross-annotation permissions, builds a TGA request, and fetches the
 * assessed method data. It can drop methods assessed as unchanged, then builds a node tree with
 * one node per method under its file path and lays it out in the requested rectangle. It also
 * counts the test gap states to compute a ratio for the response. After building the tree, it
 * aggregates areas from the leaves up and shrinks the "BW Objects" subtree whenever it covers more
 * than half of the total area.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.ETgaAssessment;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.Comparator;
import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.engine.service.shared.TreemapDimensionQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.visitor.VisitorUtils;

@Path("api/projects/{project}/test-gaps/treemap")
public class TgaTreeMapService extends CrossAnnotationServiceBase {

	/**
	 * Shared by both endpoints, so GET and POST accept the flag under the same query parameter
	 * name.
	 */
	private static final String EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME = "exclude-unchanged-methods";

	/**
	 * Only the GET variant is cached; its ETag is derived from the analysis state and the request,
	 * so a new analysis or different parameters invalidate it.
	 */
	@GET
	@Cache(maxAge = 5, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get test gap treemap", description =
			"Retrieves the test get treemap. "
					+ "For each method in the project, the treemap shows whether it was tested after its last change "
					+ "within the reference time frame.", tags = "Test Gap Analysis", responses = { @ApiResponse(
			responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve "
					+ "execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(
					responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(
					responseCode = "400", description = "Could not determine common merge base.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestGapTreeMapWrapper getTestGapTreemap(@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
											   @BeanParam IssueTgaParameters issueTgaParameters,
											   @BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
											   @BeanParam TgaRequestQueryOptions tgaRequestParameters,
											   @BeanParam TreemapDimensionQueryOptions treemapDimensionParameters,
												@Parameter(description = "Parameter determining if only changed methods should be returned") //
											   @QueryParam(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME) boolean excludeUnchangedMethods)
			throws StorageException {
		return processTreemapRequest(coverageSourceParameters, issueTgaParameters, timeIntervalBasedParameters, tgaRequestParameters, treemapDimensionParameters,
									 excludeUnchangedMethods);
	}

	/**
	 * POST variant of {@link #getTestGapTreemap}, taking the coverage sources as form parameters.
	 */
	@POST
	@Operation(summary = "Get test gap treemap", description =
			"Retrieves the test get treemap. "
					+ "For each method in the project, the treemap shows whether it was tested after its last change "
					+ "within the reference time frame.", tags = "Test Gap Analysis", responses = { @ApiResponse(
			responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve "
					+ "execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(
					responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(
					responseCode = "400", description = "Could not determine common merge base.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestGapTreeMapWrapper postTestGapTreemap(
			@BeanParam CoverageSourceFormParameters coverageSourceParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam TreemapDimensionQueryOptions treemapDimensionParameters,
			@Parameter(description = "Parameter determining if only changed methods should be returned") //
			@QueryParam(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME) boolean excludeUnchangedMethods)
			throws StorageException {
		return processTreemapRequest(coverageSourceParameters, issueTgaParameters, timeIntervalBasedParameters, tgaRequestParameters, treemapDimensionParameters,
									 excludeUnchangedMethods);
	}

	/**
	 * Takes the common CoverageSourceParameterBase type, so the query-based and form-based
	 * coverage sources follow exactly the same path from here on.
	 */
	private TestGapTreeMapWrapper processTreemapRequest(CoverageSourceParameterBase coverageSourceParameters,
														IssueTgaParameters issueTgaParameters,
														TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
														TgaRequestQueryOptions tgaRequestParameters,
														TreemapDimensionQueryOptions treemapDimensionParameters,
														boolean excludeUnchangedMethods) throws StorageException {
		// Runs before any data is fetched, so a caller without access to the cross-annotated
		// projects never triggers the data fetch.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalBasedParameters,
											   tgaRequestParameters, issueTgaParameters);
		AssessedTgaData assessedTestGapData = request.fetchAndAssessData();

		List<AssessedMethodData> methods = assessedTestGapData.getMethods();
		// When set, methods assessed as UNCHANGED_NOT_EXECUTED or UNCHANGED_EXECUTED are removed.
		// The treemap and the state counts below both use the filtered list, so they stay
		// consistent with each other.
		if (excludeUnchangedMethods) {
			methods = CollectionUtils.filter(methods,
					method -> method.getAssessment() != ETgaAssessment.UNCHANGED_NOT_EXECUTED
							&& method.getAssessment() != ETgaAssessment.UNCHANGED_EXECUTED);
		}
		MethodBasedTreeMapNode treemap = createTreeMap(methods);
		// Layout runs only on the finished tree, after areas have been aggregated and the BW
		// subtree rescaled, so the rectangles reflect the final areas.
		new MixedTreeMapAlgorithm().layout(treemap, treemapDimensionParameters.getRectangle());

		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);
		// The ratio depends on both the state counts and whether the request is execution-only, so
		// the same counts can yield different ratios.
		double ratio = TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), stateCounter);
		return new TestGapTreeMapWrapper(treemap, stateCounter, ratio, request.getIndexAccessCommit(),
										 request.getBaselineTimestamp(), request.getPartitions(),
										 request.getCrossAnnotationProjects());
	}

	private static MethodBasedTreeMapNode createTreeMap(List<AssessedMethodData> methods) {
		MethodBasedTreeMapNode rootNode = buildTreeMapNodes(methods);
		// Must run before scaleAbapBwNodes, which reads the aggregated areas of the root and of
		// the "BW Objects" node; otherwise inner nodes would still hold their initial area.
		rootNode.recalculateAreaAggregates();
		scaleAbapBwNodes(rootNode);
		return rootNode;
	}

	/**
	 * Rescales the nodes contained in the ABAP BW file path, so they don't dominate the treemap.
	 */
	private static void scaleAbapBwNodes(MethodBasedTreeMapNode rootNode) {
		// Looked up by element name among the root's direct children; null means the project has
		// no such top-level folder and nothing is rescaled.
		TreeMapNodeBase<Void> bwRootNode = rootNode.getChild("BW Objects");
		if (bwRootNode == null) {
			return;
		}

		double rootArea = rootNode.getArea();
		double bwArea = bwRootNode.getArea();
		// Skips rescaling when BW covers at most half of the total, or all of it; in the second
		// case nonBwArea would be 0 and every leaf would shrink to nothing. A root of 100 with BW
		// at 50 is left unchanged.
		if (bwArea <= 0.5 * rootArea || bwArea == rootArea) {
			return;
		}

		double nonBwArea = rootArea - bwArea;
		// With a root of 100 and BW at 80, nonBwArea is 20 and the factor is 0.25. Scaling every
		// BW leaf brings the BW total down to 20, equal to the rest, and the root becomes 40.
		double scaleFactor = nonBwArea / bwArea;
		VisitorUtils.visitLeaves(bwRootNode, ITreeMapNode::getChildren, //
				node -> {
					// The cast holds because buildTreeMapNodes creates every node as a
					// MethodBasedTreeMapNode.
					MethodBasedTreeMapNode treemapNode = (MethodBasedTreeMapNode) node;
					treemapNode.setArea(treemapNode.getArea() * scaleFactor);
				});
		// Aggregates again so the BW folder nodes and the root take on the scaled leaf areas;
		// without this their totals would be stale during layout.
		rootNode.recalculateAreaAggregates();
	}

	private static MethodBasedTreeMapNode buildTreeMapNodes(List<AssessedMethodData> methods) {
		// List.sort reorders the passed list in place. Because methods are added in this order,
		// each file node's children end up ordered by location.
		methods.sort(Comparator.comparing(AssessedMethodData::getLocation)); // We assume that the
		// locations are located in the same file, if they are after sorting.

		MethodBasedTreeMapNode root = new MethodBasedTreeMapNode();
		for (AssessedMethodData method : methods) {
			// Returns the node for the method's file path under the root, creating it when it does
			// not exist yet, so methods of the same file share one parent.
			MethodBasedTreeMapNode fileNode = MethodBasedTreeMapNode.findOrCreateNode(root,
					method.getLocation().getUniformPath());
			fileNode.addChild(createMethodNode(method, method.getTestGapState()));
		}
		return root;
	}

	private static MethodBasedTreeMapNode createMethodNode(AssessedMethodData method,
														   ETestGapState nodeState) {

		// The node receives the method's path, region, name, region length, the given state, and
		// its last-change issue and timestamp.
		return new MethodBasedTreeMapNode(method.getLocation().getUniformPath(), method.getLocation().getRegion(),
										  method.getMethodName(), method.getLocation().getRegion().getLength(),
				nodeState, method.getLastChangedInIssueId(), method.getLastChangeTimestamp());
	}

}
