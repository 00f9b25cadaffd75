package org.solmerio.engine.service.repository;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * A service providing information about project branches.
 */
@Path("api/projects/{project}/branches")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
public class ProjectBranchesService extends ApiBase {

	/**
	 * Returns information about all branches of a project. This endpoint returns a JSON structure containing the
	 * default branch, all live branches, the remaining branches, and a branch alias for the precommit branch of the
	 * requesting user.
	 *
	 * Precommit branches of other users are not returned by this endpoint.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
	@Operation(summary = "Get branches info", description = "Gets the branches info containing a branch alias specific to the requesting user for the precommit branch.", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BranchesInfo getBranches() throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(ProjectRepositoryChangeIndex.class,
				null);
		return getBranchesInfo(getUser().getUsername(), projectRepositoryChangeIndex);
	}

	/** Extracts the given branch information from the project index. */
	private static BranchesInfo getBranchesInfo(String currentUser,
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex) throws StorageException {
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// Other users' precommit branches are dropped first, so they show up in neither the live
		// list nor the remaining list.
		Set<String> allBranches = filterPrecommitBranches(repositoryStatus.getBranchNames(), currentUser);

		String precommitBranch = PreCommitUtils.createPrecommitBranchName(currentUser);

		Set<String> liveBranches = repositoryStatus.getLiveBranchNames();
		// The default branch and the caller's own precommit branch always count as live, as long
		// as they really exist.
		liveBranches.add(repositoryStatus.getDefaultBranchName());
		liveBranches.add(precommitBranch);
		// retainAll removes added names that are not real branches, for example a precommit branch
		// the user never created.
		liveBranches.retainAll(allBranches);

		// The remaining branches are all branches minus the live ones, so the two lists never
		// overlap. The numbers-aware ordering puts "v2" before "v10".
		BranchesInfo branchesInfo = new BranchesInfo(repositoryStatus.getDefaultBranchName(),
				CollectionUtils.sort(liveBranches, NumbersAwareStringComparator.INSTANCE),
				CollectionUtils.sort(CollectionUtils.differenceSet(allBranches, liveBranches),
						NumbersAwareStringComparator.INSTANCE));

		// The alias is added even when the user's precommit branch does not exist and so appears
		// in neither list.
		branchesInfo.addBranchAlias(precommitBranch, "My precommit branch");
		return branchesInfo;

	}

	/** Filters out precommit branches of other users */
	private static Set<String> filterPrecommitBranches(Set<String> branches, String currentUser) {
		return CollectionUtils.filterToSet(branches, branch -> {
			if (PreCommitUtils.isPrecommitBranch(branch)) {
				// A precommit branch is kept only if it is the current user's own.
				return branch.equals(PreCommitUtils.createPrecommitBranchName(currentUser));
			}
			return true;
		});
	}

}
