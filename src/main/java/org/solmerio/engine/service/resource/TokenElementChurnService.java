/*
 * Computes which files changed below a uniform path between two commits. Both ends are turned into
 * maps from file path to content hash, read from the container index at each commit. Set
 * differences give added and removed paths. Element history along the first-parent commits then
 * marks added paths whose origin is a start-commit path as origin changes, and a moved file's
 * origin is dropped from the deletions. Paths present at both ends with different hashes become
 * edits, and the combined list is sorted.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.engine.service.shared.data.TokenElementChurnWithOriginInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides the changed elements for a given uniform path and time range
 */
@Path("api/projects/{project}/delta/affected-files")
public class TokenElementChurnService extends TimeRangeResourceServiceBase {

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_10)
	@Operation(
			summary = "Get token element churn",
			description = "Provides a token element churn (i.e., the list of changed elements) for a given uniform path and time range.",
			tags = "Delta",
			responses = {
					@ApiResponse(
							responseCode = "400",
							description = "Neither start timestamp nor time range provided."),
					@ApiResponse(
							responseCode = "400",
							description = "Provided end timestamp is smaller than start timestamp.")
			}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TokenElementChurnInfo> getTokenElementChurn(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@Parameter(description = "Uniform path to retrieve the token element churn for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath
	) throws StorageException {
		// An end before the start, or neither a start nor a length, is rejected with
		// BadRequestException by the base class.
		TimeRange timeRange = createTimeRange(timeRangeParameters);

		// Map keys have any architecture prefix removed, at both ends alike, so the two key sets
		// can be compared directly.
		Map<String, String> startPathToContentHash = getUniformPathToHashMapping(uniformPath, timeRange.getStart());
		Map<String, String> endPathToContentHash = getUniformPathToHashMapping(uniformPath, timeRange.getEnd());

		Set<String> startPaths = startPathToContentHash.keySet();
		Set<String> endPaths = endPathToContentHash.keySet();

		// For example, start {a, b} and end {b, c} give added {c}, and the next step gives removed
		// {a}.
		Set<String> addedPaths = new HashSet<>(endPaths);
		addedPaths.removeAll(startPaths);

		Set<String> removedPaths = new HashSet<>(startPaths);
		removedPaths.removeAll(endPaths);

		// This call removes the origins of moves from removedPaths, so it must run before the
		// DELETE entries are added below.
		PairList<String, ElementHistoryEntry> movedAndCopiedPathsWithElementHistory =
				getMovesAndCopies(timeRange, startPaths, addedPaths, removedPaths);
		// Move and copy targets leave the added set, so each of them appears only once, as an
		// origin change.
		addedPaths.removeAll(movedAndCopiedPathsWithElementHistory.extractFirstList());

		List<TokenElementChurnInfo> result = new ArrayList<>();
		addPaths(result, addedPaths, ERepositoryChangeType.ADD);
		addPaths(result, removedPaths, ERepositoryChangeType.DELETE);
		addPaths(result, movedAndCopiedPathsWithElementHistory);

		Set<String> commonPaths = new HashSet<>(startPaths);
		// Built from the untouched key sets. A move target was only in the end set, so it can
		// never be reported as an edit too.
		commonPaths.retainAll(endPaths);
		for (String path : commonPaths) {
			// Objects.equals treats two null hashes as unchanged, while a hash present at only one
			// end counts as an edit.
			if (!Objects.equals(startPathToContentHash.get(path), endPathToContentHash.get(path))) {
				result.add(new TokenElementChurnInfo(path, ERepositoryChangeType.EDIT));
			}
		}

		// Sorting by TokenElementChurnInfo's natural order makes the output independent of HashSet
		// iteration order.
		Collections.sort(result);
		return result;
	}

	/**
	 * Adds one churn entry with the given change type for each path.
	 */
	private static void addPaths(Collection<TokenElementChurnInfo> churnInfos,
								 Collection<String> paths,
								 ERepositoryChangeType changeType) {
		for (String path : paths) {
			churnInfos.add(new TokenElementChurnInfo(path, changeType));
		}
	}

	/**
	 * Adds one ORIGIN_CHANGE entry per pair, carrying the origin path and origin commit from the
	 * history entry.
	 */
	private static void addPaths(Collection<TokenElementChurnInfo> churnInfos,
								 PairList<String, ElementHistoryEntry> paths) {
		for (Pair<String, ElementHistoryEntry> path : paths) {
			ElementHistoryEntry entry = path.getSecond();
			churnInfos.add(new TokenElementChurnWithOriginInfo(
					path.getFirst(),
					ERepositoryChangeType.ORIGIN_CHANGE,
					entry.getOriginPath(),
					entry.getOriginCommit()
			));
		}
	}

	/**
	 * Takes a set of added paths and returns all moves, and copies from paths that clearly stem from the start commit.
	 * Note that moves and copies from added elements are *not* handled properly at the moment. This means that we don't
	 * display the origin change, but instead the movement of added path to the destination as an added
	 * element instead.
	 */
	private PairList<String, ElementHistoryEntry> getMovesAndCopies(TimeRange timeRange,
																	Set<String> startPaths,
																	Set<String> addedPaths,
																	Set<String> removedPaths)
			throws StorageException {
		CommitDescriptor start = timeRange.getStart();
		CommitDescriptor end = timeRange.getEnd();

		PairList<String, ElementHistoryEntry> movedAndCopiedPathsWithElementHistory = new PairList<>();

		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		// Walks first-parent commits from the end back to the start timestamp. Their order decides
		// which history entry counts as first for each added path.
		List<CommitDescriptor> commits =
				commitIndex.getCommitHistoryWithFirstParentCommits(end, start.getTimestamp());

		Map<String, ElementHistoryEntry> pathToFirstHistoryEntry =
				buildAddedPathToFirstEntryMapping(addedPaths, commits);

		// For paths for which we found an *origin change* entry on the origin path, we can assume that the path has
		// been moved from the start commit.
		// For paths that have only ADD/DELETE entries we cannot assume this.
		for (Map.Entry<String, ElementHistoryEntry> entry : pathToFirstHistoryEntry.entrySet()) {
			ElementHistoryEntry historyEntry = entry.getValue();
			if (historyEntry.getChangeType() == ERepositoryChangeType.ORIGIN_CHANGE) {
				String originPath = historyEntry.getOriginPath();
				// Origin gone at the end means a move. The origin is taken out of removedPaths so
				// it is not also reported as DELETE.
				if (removedPaths.contains(originPath)) {
					removedPaths.remove(originPath);
					movedAndCopiedPathsWithElementHistory.add(entry.getKey(), historyEntry);
				} else if (startPaths.contains(originPath)) {
					movedAndCopiedPathsWithElementHistory.add(entry.getKey(), historyEntry);
				}
			}
		}
		return movedAndCopiedPathsWithElementHistory;
	}

	/**
	 * Returns a map from added paths to the first entry in the {@link ElementHistoryIndex} for every added path. If
	 * paths exist without any {@link ElementHistoryEntry} from the start commit to the end commit it is not added to
	 * the map.
	 */
	private Map<String, ElementHistoryEntry> buildAddedPathToFirstEntryMapping(Set<String> addedPaths,
																			   List<CommitDescriptor> commits)
			throws StorageException {
		// Each commit is queried only for paths still unmatched. The first commit in list order
		// with an entry wins, and that path is dropped from later lookups.
		Map<String, ElementHistoryEntry> pathToFirstHistoryEntry = new HashMap<>();

		List<String> addedPathsList = new ArrayList<>(addedPaths);
		for (CommitDescriptor commitDescriptor : commits) {
			ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
					HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp()));
			List<ElementHistoryEntry> values = historyIndex.getValues(addedPathsList);
			// Iterates a snapshot because addedPathsList shrinks inside the loop. The values list
			// is indexed in step with the list as it was when the index was queried.
			List<String> addedPathsCopy = new ArrayList<>(addedPathsList);
			for (int i = 0; i < addedPathsCopy.size(); i++) {
				String path = addedPathsCopy.get(i);
				ElementHistoryEntry historyEntry = values.get(i);
				if (historyEntry != null) {
					pathToFirstHistoryEntry.put(path, historyEntry);
					addedPathsList.remove(path);
				}
			}
		}

		return pathToFirstHistoryEntry;
	}

	/**
	 * This method builds a mapping from all paths in the given subtree below uniformPath to their content hash at the
	 * given commit descriptor.
	 */
	private Map<String, String> getUniformPathToHashMapping(UniformPath path, CommitDescriptor commit)
			throws StorageException {
		String uniformPath = path.toString();
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class,
				"dir", HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		// A single file has no record of its own, so its hash is read from the children of its
		// parent record.
		if (containerIndex.isFile(uniformPath)) {
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			ContainerInfo container = containerIndex.getValue(parentPath);
			String hash = getHash(uniformPath, container, containerIndex);
			CCSMAssert.isNotNull("Expected hash for file: " + uniformPath);
			// Returns a one-entry map whose key is the file path without any architecture prefix.
			return Collections.singletonMap(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath), hash);
		}
		return getUniformPathToHashMappingForDirectory(uniformPath, containerIndex);
	}

	private static String getHash(String childUniformPath, ContainerInfo container, ContainerIndex containerIndex)
			throws StorageException {
		// A hash starting with "redirect:" names another path, and that path's hash, read from its
		// parent record, is returned instead.
		String hash = container.getHash(childUniformPath);
		if (hash.startsWith("redirect:")) {
			// A redirect points to another path whose hash is used instead.
			String uniformPath = StringUtils.stripPrefix(hash, "redirect:");
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			// A redirect to a path with an empty parent yields null, and the directory walk skips
			// children whose hash is null.
			if (StringUtils.isEmpty(parentPath)) {
				return null;
			}
			return containerIndex.getValue(parentPath).getHash(uniformPath);
		}
		return hash;
	}

	private static Map<String, String> getUniformPathToHashMappingForDirectory(String uniformPath,
																			   ContainerIndex containerIndex) throws StorageException {
		Map<String, String> pathToHash = new HashMap<>();
		// The index matches by prefix, so "src/ma" also returns "src/main". The check below keeps
		// only the path itself and its descendants, and an empty path keeps everything.
		for (Pair<String, ContainerInfo> containerEntry : containerIndex.getEntriesStartingWith(uniformPath)) {
			String containerPath = containerEntry.getFirst();
			if (!uniformPath.isEmpty() && !containerPath.equals(uniformPath)
					&& !containerPath.startsWith(uniformPath + "/")) {
				continue;
			}
			ContainerInfo container = containerEntry.getSecond();
			for (String child : container.getChildren()) {
				// Only file children are hashed; nested containers appear as their own entries in
				// this loop.
				if (!container.childIsAContainer(child) && !shouldBeIgnored(uniformPath, child)) {
					String hash = getHash(child, container, containerIndex);
					if (hash != null) {
						pathToHash.put(ArchitectureMetricsUtils.removeArchitecturePathPrefix(child), hash);
					}
				}
			}
		}

		return pathToHash;
	}

	/**
	 * Architecture children are ignored unless the queried path is itself under the architecture
	 * prefix.
	 */
	private static boolean shouldBeIgnored(String uniformPath, String child) {
		return !uniformPath.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix())
				&& child.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix());
	}
}
