/*
 * Serves the findings treemap endpoint declared by IFindingsTreeMapServiceApi. Findings for the
 * requested path at the commit named in the filter settings are retrieved and filtered, and their
 * paths and count seed a FindingsTreemapWrapper. A FindingsTreeMapBuilder combines those findings
 * with the metric directory index read at the same history point, the position of "Lines of Code"
 * in the public metric schema and the requested main color. The summed area of the built tree's
 * non-white leaves is stored before the tree is laid out into the requested rectangle.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.service.findings.ElementFindingsServiceBase;
import com.melnevo.service.metrics.treemap.builder.FindingsTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.ws.rs.Path;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.TreemapDimensionQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that deals with treemaps related to findings.
 */
@Path("api/projects/{project}/findings/treemap")
public class FindingsTreeMapService extends ElementFindingsServiceBase implements IFindingsTreeMapServiceApi {

	/**
	 * Creates a treemap based on the number of findings. The color of the square of a file is determined depending on
	 * the number of findings in the corresponding file.
	 */
	@Override
	public FindingsTreemapWrapper getTreemap(UniformPath uniformPath, TreemapDimensionQueryOptions dimensions,
											 Color mainColor, FindingsFilterSettings findingsFilterSettings)
			throws ServiceException, StorageException {
		// One history option, derived from the filter settings' commit, drives both the metric
		// index read and, in unbranched form, the schema read.
		HistoryAccessOption historyAccessOption = determineHistoryOption(findingsFilterSettings.getCommit());
		MetricDirectoryIndex endMetricDirectoryIndex = ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
				getProjectStorageSystem(), historyAccessOption);

		List<TrackedFinding> findingList = retrieveFindings(uniformPath, true, findingsFilterSettings.getCommit());
		List<TrackedFinding> findings = filterFindings(uniformPath, findingList, findingsFilterSettings, true)
				.getFindings();
		// The wrapper is created from the filtered findings first; its treemap and colored area
		// fields are filled in only after the builder succeeds.
		FindingsTreemapWrapper treemapWrapper = calculateAffectedFiles(findings);

		// The schema is read through an unbranched clone of the history option and only its public
		// part is used, to find the value position of "Lines of Code".
		MetricDirectorySchema schema =
				openProjectIndex(MetricSchemaIndex.class,
						"metric-schema", historyAccessOption.cloneToUnbranchedAccessOption())
						.getPublicSchema();
		FindingsTreeMapBuilder treeMapBuilder = new FindingsTreeMapBuilder(findings, endMetricDirectoryIndex,
				schema.getValuePosition("Lines of Code"), mainColor);

		try {
			treemapWrapper.treemap = treeMapBuilder.buildTreeMap(uniformPath.toString());
			// The colored area is summed from the node areas as built, before layout runs.
			treemapWrapper.coloredAreaSize = getColoredAreaSize(treemapWrapper.treemap);
			new MixedTreeMapAlgorithm().layout(treemapWrapper.treemap, dimensions.getRectangle());
		} catch (TreeMapBuilderException e) {
			// Builder failures surface as an internal service error rather than a partial wrapper.
			throw new InternalServiceException(
					"Exception during creation of treemap.", e);
		}

		return treemapWrapper;
	}

	/**
	 * Adds the areas of all visited file nodes that are actually colored (not white)
	 */
	private static double getColoredAreaSize(TreeMapNode treemap) {
		double coloredAreaSize = 0;
		// The deque serves as a stack, giving an iterative depth-first walk that needs no
		// recursion on deep trees.
		Deque<ITreeMapNode<MetricDirectoryEntry>> nodesToBeProcessed =
				new ArrayDeque<>(Collections.singleton(treemap));
		while (!nodesToBeProcessed.isEmpty()) {
			ITreeMapNode<MetricDirectoryEntry> current = nodesToBeProcessed.pop();
			Collection<ITreeMapNode<MetricDirectoryEntry>> children = current.getChildren();
			// A node with null or empty children counts as a leaf; inner nodes' own areas are
			// never added, only those of their leaves.
			if (CollectionUtils.isNullOrEmpty(children)) {
				// Consider only leaf nodes which have non-white colors.
				if (!Color.WHITE.equals(current.getColor())) {
					// For example, a root with a blue leaf of area 10 and a white leaf of area 5
					// yields 10.
					coloredAreaSize += current.getArea();
				}
			} else {
				nodesToBeProcessed.addAll(children);
			}
		}
		return coloredAreaSize;
	}

	/**
	 * Collects the paths of the files affected by the given findings and the overall number of findings.
	 */
	private static FindingsTreemapWrapper calculateAffectedFiles(List<TrackedFinding> findings) {
		FindingsTreemapWrapper result = new FindingsTreemapWrapper();
		for (TrackedFinding finding : findings) {
			// The affected paths form a sorted set, so duplicate paths collapse: three findings in
			// two files give two paths, while overallFindings is 3.
			result.affectedUniformPaths.add(finding.getLocation().getUniformPath());
		}
		result.overallFindings = findings.size();
		return result;
	}
}
