/*
 * Maps file paths reported by a client to path prefix mappings inside one project. For each given
 * path, a path lookup index of the project is opened at the head of the chosen branch. It is asked
 * for a matching suffix plus the repository paths that share it, and each such path becomes one
 * mapping from the client prefix to the repository prefix. Results for all paths are concatenated
 * in input order, so duplicate inputs produce duplicate mappings.
 */
package org.solmerio.engine.service.ide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.Path;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Automatically figures out which project a file belongs to and returns the possible project prefix mappings. Returns *all*
 * the possible project mappings to which the path could be mapped.
 */
@Path("api/projects/{project}/auto-prefix-mappings")
public class AutoPrefixMappingsService extends ApiBase implements IAutoPrefixMappingsServiceApi {

	/**
	 * Takes the project storage system and project id from the current request context.
	 */
	@Override
	public List<ProjectMapping> calculateProjectMappings(String branchName, List<String> filePaths)
			throws StorageException {
		return calculateProjectMappings(getProjectStorageSystem(), getServiceInfo().getProjectId(), branchName, filePaths);
	}

	/**
	 * Calculates the project mappings for the given files in the given project storage system.
	 */
	public static List<ProjectMapping> calculateProjectMappings(CommitResolvingStorageSystem projectStorageSystem,
																String projectId, String branchName, List<String> filePaths) throws StorageException {
		List<ProjectMapping> projectMappings = new ArrayList<>();
		for (String file : filePaths) {
			// The index is opened anew for each file; a file with no match adds nothing to the
			// result.
			projectMappings.addAll(searchMappingsForProject(projectStorageSystem, projectId, file, branchName));
		}
		return projectMappings;
	}

	private static List<ProjectMapping> searchMappingsForProject(CommitResolvingStorageSystem projectStorageSystem,
			String projectId, String file, String branchName) throws StorageException {
		PathLookupIndex lookupIndex = openPathLookupIndex(projectStorageSystem, branchName);
		// The pair holds the matched common suffix first and the candidate paths sharing it
		// second; an empty result means no candidate, not an error.
		Optional<Pair<String, List<String>>> paths = lookupIndex.lookupPath(file);
		if (!paths.isPresent()) {
			return Collections.emptyList();
		}

		List<ProjectMapping> projectMappings = new ArrayList<>();
		String matchedCommonSuffix = paths.get().getFirst();
		for (String pathCandidate : paths.get().getSecond()) {
			// Stripping the shared suffix leaves the differing prefixes: for file
			// "/home/x/src/A.java", suffix "src/A.java" and candidate "repo/src/A.java", the
			// mapping goes from "/home/x/" to "repo/".
			String from = StringUtils.stripSuffix(file, matchedCommonSuffix);
			String to = StringUtils.stripSuffix(pathCandidate, matchedCommonSuffix);
			ProjectMapping mapping = new ProjectMapping(pathCandidate, projectId, from, to);
			projectMappings.add(mapping);
		}
		return projectMappings;
	}

	private static String getBranchName(CommitResolvingStorageSystem projectStorageSystem, String branchName) throws StorageException {
		// A null or empty branch falls back to the project's default branch from the commit
		// descriptor index.
		if (!StringUtils.isEmpty(branchName)) {
			return branchName;
		}
		return projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	private static PathLookupIndex openPathLookupIndex(CommitResolvingStorageSystem projectStorageSystem, String branchName) throws StorageException {
		String branchNameOrDefault = getBranchName(projectStorageSystem, branchName);
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHeadUnbranched();
		// If no default branch name is known either, the head is read without a branch.
		if (!StringUtils.isEmpty(branchNameOrDefault)) {
			historyAccessOption = HistoryAccessOption.readHead(branchNameOrDefault);
		}
		return projectStorageSystem.openProjectIndex(PathLookupIndex.class, historyAccessOption);
	}
}
