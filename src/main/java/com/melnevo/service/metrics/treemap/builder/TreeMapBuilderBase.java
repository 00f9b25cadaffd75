/*
 * Builds a tree map of the leaf entries below a path in a metric index. getFileEntries reads and
 * filters the entries. buildTreeMap turns each entry into a leaf, taking its area from the column
 * at areaMetricIndex and its color from the subclass's determineColor, and insert hangs the leaf
 * under folder nodes created on demand. getWrapper builds the tree, then walks the same entries
 * again to sum the subclass's countHits and a lines-of-code figure for each file that has hits.
 * The legend is state shared between the two steps: determineColor fills it during the build, and
 * getWrapper copies it afterwards as hex colors.
 */
package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapNode;

/**
 * Builds the tree map of the files below a path from their metric entries: a leaf per file whose path the include
 * pattern matches and the exclude pattern does not (a missing pattern matches nothing, resp. everything), sized by
 * the area metric and colored by the subclass; inner nodes for the folders.
 */
public abstract class TreeMapBuilderBase {

	/** The name of the lines of code metric, counted as the lines affected by a filter. */
	private static final String LOC_METRIC = "Lines of Code";

	/** The metric entries. */
	protected final MetricDirectoryIndex metricIndex;

	/** The metric schema, or null if the area metric's position is known to be valid where not negative. */
	protected final MetricDirectorySchema schema;

	/** The position of the area metric in the schema. */
	protected final int areaMetricIndex;

	/** The pattern the included paths match, or null for all. */
	private final Pattern includePattern;

	/** The pattern the excluded paths match, or null for none. */
	private final Pattern excludePattern;

	/** The legend: the colors used by their texts, in the order of first use. */
	protected final LinkedHashMap<String, Color> legend = new LinkedHashMap<>();

	/** Constructor. */
	protected TreeMapBuilderBase(Pattern includePattern, Pattern excludePattern, MetricDirectoryIndex metricIndex,
			MetricDirectorySchema schema, int areaMetricIndex) {
		// The area position is not checked here; getFileEntries validates it each time entries are
		// read.
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;
		this.metricIndex = metricIndex;
		this.schema = schema;
		this.areaMetricIndex = areaMetricIndex;
	}

	/** Returns the color of the file, or null; a legend entry may be added. */
	protected abstract Color determineColor(String uniformPath, MetricDirectoryEntry entry)
			throws TreeMapBuilderException;

	/** Returns how many hits of the filter the file has (for {@link #getWrapper(String)}); none by default. */
	protected int countHits(String uniformPath) throws TreeMapBuilderException {
		// With this default no file has hits, so getWrapper reports no affected paths unless a
		// subclass overrides it.
		return 0;
	}

	/** Builds the tree map of the files below the path. */
	public TreeMapNode buildTreeMap(String uniformPath) throws TreeMapBuilderException {
		// The root starts with area 0 and no color; insert overwrites both only when the path
		// itself is one of the file entries.
		TreeMapNode root = new TreeMapNode(uniformPath, 0, null);
		for (MetricDirectoryEntry entry : getFileEntries(uniformPath)) {
			String path = entry.getUniformPath();
			// The column value is cast to Number, so a non-numeric value throws ClassCastException
			// and a null value a NullPointerException.
			double area = ((Number) entry.getValue(areaMetricIndex)).doubleValue();
			// determineColor runs once per leaf in the order the entries come back, which gives
			// the legend its order of first use.
			insert(root, new TreeMapNode(path, area, determineColor(path, entry)));
		}
		// Runs once, after every leaf has been inserted, so it sees the finished tree including
		// the folder nodes created with area 0.
		root.recalculateAreaAggregates();
		return root;
	}

	/** Builds the tree map of the files below the path with the numbers of the files that the filter hits. */
	public FilteredTreeMapWrapper getWrapper(String uniformPath) throws TreeMapBuilderException {
		// Building first also fills the legend that is copied below; the loop then calls
		// getFileEntries a second time, so the index is read twice.
		TreeMapNode treemap = buildTreeMap(uniformPath);
		// Without a schema the position is -1; any negative position makes the sum below fall back
		// to the area metric column.
		int locPosition = schema == null ? -1 : schema.getValuePosition(LOC_METRIC);
		ArrayList<String> affectedPaths = new ArrayList<>();
		int overallFiles = 0;
		int affectedLoc = 0;
		int overallHits = 0;
		for (MetricDirectoryEntry entry : getFileEntries(uniformPath)) {
			overallFiles++;
			int hits = countHits(entry.getUniformPath());
			if (hits > 0) {
				affectedPaths.add(entry.getUniformPath());
				overallHits += hits;
				// For example, a hit file whose area column holds 120.7 and which has no LOC
				// column adds 120, because intValue truncates.
				affectedLoc += ((Number) entry.getValue(locPosition < 0 ? areaMetricIndex : locPosition)).intValue();
			}
		}
		FilteredTreeMapWrapper wrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc,
				affectedPaths.size(), overallHits);
		// The legend is never cleared in this class, so it keeps the entries of every earlier
		// build done by this instance.
		LinkedHashMap<String, String> colorHashByLegendText = new LinkedHashMap<>();
		legend.forEach((text, color) -> colorHashByLegendText.put(text, TreeMapNode.toHex(color)));
		wrapper.setColorHashByLegendText(colorHashByLegendText);
		return wrapper;
	}

	/** Returns the entries of the included files below the path, in path order. */
	private List<MetricDirectoryEntry> getFileEntries(String uniformPath) throws TreeMapBuilderException {
		// A negative position is always rejected, but the upper bound is checked only when a
		// schema is present; with three schema entries, position 3 throws.
		if (areaMetricIndex < 0 || schema != null && areaMetricIndex >= schema.getEntries().size()) {
			throw new TreeMapBuilderException("No metric at position " + areaMetricIndex + " of the metric schema.");
		}
		List<MetricDirectoryEntry> result = new ArrayList<>();
		try {
			for (MetricDirectoryEntry entry : metricIndex.getEntriesStartingWith(List.of(uniformPath))
					.extractSecondList()) {
				String path = entry.getUniformPath();
				// Only entries without children pass. Both patterns use matches(), so the whole
				// path must match, and an exclude match removes a path even when it is included.
				if (!entry.hasChildren() && (includePattern == null || includePattern.matcher(path).matches())
						&& (excludePattern == null || !excludePattern.matcher(path).matches())) {
					result.add(entry);
				}
			}
		} catch (StorageException e) {
			// A storage failure becomes the builder's checked exception and keeps the original as
			// its cause.
			throw new TreeMapBuilderException("Could not read the metrics below " + uniformPath, e);
		}
		return result;
	}

	/** Adds the leaf below the root, creating the nodes of the folders between them. */
	private static void insert(TreeMapNode root, TreeMapNode leaf) {
		// Example: root "src" and leaf "src/a/B.java" give the relative path "a/B.java". A leaf
		// equal to the root gives "", and an empty root keeps the whole leaf path.
		String rootPath = root.getText();
		String relativePath = rootPath.isEmpty() ? leaf.getText()
				: leaf.getText().equals(rootPath) ? "" : leaf.getText().substring(rootPath.length() + 1);
		TreeMapNode parent = root;
		String folder = rootPath;
		// Every segment except the last names a folder; for "" the split yields one element, so
		// the loop does nothing.
		String[] segments = relativePath.split("/");
		for (int i = 0; i < segments.length - 1; i++) {
			// Folder nodes carry the full path as text, for example "src/a", while the lookup
			// below uses the single segment "a".
			folder = folder.isEmpty() ? segments[i] : folder + "/" + segments[i];
			TreeMapNode child = parent.getChild(segments[i]);
			// A folder node is created only when getChild returns null for the segment.
			if (child == null) {
				child = new TreeMapNode(folder, 0, null);
				parent.addChild(child);
			}
			parent = child;
		}
		// When the root path is itself a file, no child is added; the root takes the leaf's area
		// and color instead.
		if (leaf.getText().equals(rootPath)) {
			root.setArea(leaf.getArea());
			root.setColor(leaf.getColor());
			return;
		}
		parent.addChild(leaf);
	}
}
