/*
 * Collects the branches of a project for JSON output: the default branch and the live and deleted
 * branch lists as the caller gives them, plus a map of display names filled afterwards through
 * addBranchAlias.
 */
package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The branches of a project: the default branch, the live ones, the others, and aliases shown for some. */
public class BranchesInfo {

	/** The default branch. */
	@JsonProperty("mainBranchName")
	private final String mainBranchName;

	/** The live branches. */
	@JsonProperty("liveBranches")
	private final List<String> liveBranches;

	/** The branches that no longer exist. */
	@JsonProperty("deletedBranches")
	private final List<String> deletedBranches;

	/** Display names by branch name. */
	@JsonProperty("aliases")
	private final Map<String, String> aliases = new TreeMap<>();

	/** Constructor. */
	public BranchesInfo(String mainBranchName, List<String> liveBranches, List<String> deletedBranches) {
		this.mainBranchName = mainBranchName;
		this.liveBranches = liveBranches;
		this.deletedBranches = deletedBranches;
	}

	/** Adds a display name for the branch. */
	public void addBranchAlias(String branch, String alias) {
		// Aliases sit in a TreeMap, so the JSON lists them sorted by branch name. A second alias
		// for the same branch replaces the first, and a null branch throws NullPointerException.
		aliases.put(branch, alias);
	}
}
