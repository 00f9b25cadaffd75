// Stand-in for the analysis engine's merge request update jobs: it indexes the repository, reads the merge request
// (or those of a pushed source branch) from the hosting stand-in (HostedRepositoryStandIn) and stores it with its
// delta: the files the source branch changed since its merge base with the target (JGit).
package com.melnevo.index.merge_request;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.run.worker.GitRepositoryAnalyzer;
import org.solmerio.engine.index.run.worker.HostedRepositoryStandIn;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;

/** Updates the merge requests named by the job's argument ("repository#number" or "repository#number#ref"). */
public abstract class HostedMergeRequestUpdateTriggerBase extends MergeRequestUpdateTriggerBase<String[], Git> {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String[] argument = job.getArgument().split("#", 3);
		long number = Long.parseLong(argument[1]);
		String sourceBranch = argument.length < 3 ? null : argument[2].replaceFirst("^" + Constants.R_HEADS, "");
		ExternalCredentials credentials = HostedRepositoryStandIn.findCredentials(indexLayer, job.getProject());
		if (credentials == null) {
			return;
		}
		new GitRepositoryAnalyzer(indexLayer, job.getProject()).analyze();
		CommitResolvingStorageSystem storage = indexLayer.openProjectStorageSystem(job.getProject());
		MergeRequestIndex mergeRequestIndex = storage.openProjectIndex(MergeRequestIndex.class, null);
		MergeRequestDeltaIndex deltaIndex = storage.openProjectIndex(MergeRequestDeltaIndex.class, null);
		try (Git git = Git.open(new File(credentials.uri.replaceFirst("^file://", "")))) {
			boolean found = false;
			for (String[] hosted : HostedRepositoryStandIn.readMergeRequests(git.getRepository().getDirectory()
					.getPath())) {
				MergeRequestIdentifier identifier = new MergeRequestIdentifier(argument[0], Long.parseLong(hosted[0]));
				if (identifier.id == number || (number < 0 && hosted[1].equals(sourceBranch))) {
					found = true;
					mergeRequestIndex.setMergeRequest(new MergeRequest(identifier, hosted[3], hosted[1], hosted[2]));
					MergeRequestDeltaIndex.MergeRequestDelta delta = computeDelta(git.getRepository(), hosted[1], hosted[2]);
					deltaIndex.setDelta(identifier, delta);
					MergeRequestVoter.vote(storage, identifier, hosted[1], delta.getChangedFiles());
				}
			}
			if (!found && number >= 0) {
				MergeRequestIdentifier identifier = new MergeRequestIdentifier(argument[0], number);
				mergeRequestIndex.removeMergeRequest(identifier);
				deltaIndex.removeDelta(identifier);
			}
		} catch (IOException e) {
			throw new StorageException("Could not read the merge requests: " + e.getMessage(), e);
		}
	}

	/** Returns the files that the source branch changed since its merge base with the target branch. */
	private static MergeRequestDeltaIndex.MergeRequestDelta computeDelta(Repository repository, String source,
			String target) throws IOException {
		try (RevWalk walk = new RevWalk(repository);
				DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
			RevCommit sourceHead = walk.parseCommit(repository.resolve(Constants.R_HEADS + source));
			RevCommit targetHead = walk.parseCommit(repository.resolve(Constants.R_HEADS + target));
			walk.setRevFilter(RevFilter.MERGE_BASE);
			walk.markStart(sourceHead);
			walk.markStart(targetHead);
			RevCommit mergeBase = walk.next();
			formatter.setRepository(repository);
			List<String> changedFiles = new ArrayList<>();
			for (DiffEntry diff : formatter.scan(mergeBase == null ? null : mergeBase.getTree(),
					sourceHead.getTree())) {
				changedFiles.add(diff.getChangeType() == DiffEntry.ChangeType.DELETE ? diff.getOldPath()
						: diff.getNewPath());
			}
			return new MergeRequestDeltaIndex.MergeRequestDelta(mergeBase == null ? null : mergeBase.getName(),
					sourceHead.getName(), changedFiles);
		}
	}
}
