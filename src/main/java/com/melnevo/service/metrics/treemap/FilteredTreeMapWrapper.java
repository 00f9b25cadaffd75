package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Wrapper class utilized to return a tree map and metadata about filtered findings. */
@ExportToTypeScript
public class FilteredTreeMapWrapper {

	/** The paths affected by the applied filters. */
	@JsonProperty("affectedPaths")
	private final ArrayList<String> affectedPaths;

	/** The tree map. */
	@JsonProperty("treemap")
	private TreeMapNode treemap;

	/** The overall number of files. */
	@JsonProperty("overallFiles")
	private final int overallFiles;
	/** The lines of code affected by the applied filters. */
	@JsonProperty("affectedLoc")
	private final int affectedLoc;
	/** The number of files that are affected by the applied filters. */
	@JsonProperty("affectedFiles")
	private final int affectedFiles;
	/** The overall number of hits of the applied filters. */
	@JsonProperty("overallHits")
	private final int overallHits;

	/**
	 * Contains the legend text as keys for the color hash that is used to color the cells. Set during the output
	 * computation.
	 */
	@JsonProperty("colorHashByLegendText")
	private LinkedHashMap<String, String> colorHashByLegendText;

	/**
	 * The legend map stays null until its setter is called. The path list is stored without a
	 * copy, so later changes by the caller show up in the output.
	 */
	public FilteredTreeMapWrapper(ArrayList<String> affectedPaths,
								  TreeMapNode treemap,
								  int overallFiles,
								  int affectedLoc,
								  int affectedFiles,
								  int overallHits) {
		this.affectedPaths = affectedPaths;
		this.treemap = treemap;
		this.overallFiles = overallFiles;
		this.affectedLoc = affectedLoc;
		this.affectedFiles = affectedFiles;
		this.overallHits = overallHits;
	}

	public TreeMapNode getTreemap() {
		return treemap;
	}

	/**
	 * The treemap is the only constructor value that can be replaced later. The counts and paths
	 * stay fixed.
	 */
	public void setTreemap(TreeMapNode treemap) {
		this.treemap = treemap;
	}

	public LinkedHashMap<String, String> getColorHashByLegendText() {
		return colorHashByLegendText;
	}

	/**
	 * The stored map is keyed by legend text, and each value is a color hash. Its iteration order
	 * is the order of the map passed in.
	 */
	public void setColorHashByLegendText(LinkedHashMap<String, String> legendTextByColorHash) {
		this.colorHashByLegendText = legendTextByColorHash;
	}

}
