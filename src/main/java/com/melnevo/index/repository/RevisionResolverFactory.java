/*
 * Builds revision resolvers for Git connectors. getRevisionResolver looks up the stored
 * credentials under the connector's identifier, turns their location into a local path and returns
 * a lambda that calls resolveInGit for each revision. resolveInGit opens the repository on every
 * call and finds the commit. It orders the branches with the default one first and reports the
 * first branch that contains the commit, together with its commit time in milliseconds.
 */
package com.melnevo.index.repository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** Creates the revision resolver of a connector: Git connectors resolve revisions in their repository. */
public class RevisionResolverFactory {

	/** Returns the revision resolver of the connector, if its kind of repository can resolve revisions. */
	public static Optional<IRevisionResolver> getRevisionResolver(ISolmeRioServiceInfo info,
			ConnectorConfiguration connector, String project) throws StorageException {
		if (!ERepositoryConnector.GIT.getReadableName().equals(connector.getType())) {
			return Optional.empty();
		}
		ExternalCredentials credentials = info.getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class)
				.getExternalCredentials(connector.getIdentifier());
		if (credentials == null || credentials.uri == null) {
			return Optional.empty();
		}
		String location = credentials.uri.replaceFirst("^file://", "");
		String defaultBranch = connector.getOptionValue("Default branch name");
		return Optional.of(revision -> resolveInGit(location, defaultBranch, revision));
	}

	/**
	 * Resolves the revision in the Git repository at the location: the commit on the first branch that contains it
	 * (the default branch first), at the revision's commit time.
	 */
	private static Optional<CommitDescriptor> resolveInGit(String location, String defaultBranch, String revision)
			throws StorageException {
		try (Git git = Git.open(new File(location)); RevWalk walk = new RevWalk(git.getRepository())) {
			ObjectId id = git.getRepository().resolve(revision);
			if (id == null) {
				return Optional.empty();
			}
			RevCommit commit;
			try {
				// An id that has no object in the repository gives an empty result rather than an
				// error.
				commit = walk.parseCommit(id);
			} catch (MissingObjectException e) {
				return Optional.empty();
			}
			List<Ref> branches = new ArrayList<>(git.branchList().call());
			// Boolean.compare puts false before true, so negating the test moves the default
			// branch to the front. The sort is stable, so the other branches keep the listing's
			// order.
			branches.sort((first, second) -> Boolean.compare(!isBranch(first, defaultBranch),
					!isBranch(second, defaultBranch)));
			for (Ref branch : branches) {
				// isMergedInto holds when the commit is the branch tip or one of its ancestors.
				if (walk.isMergedInto(commit, walk.parseCommit(branch.getObjectId()))) {
					String name = git.getRepository().shortenRefName(branch.getName());
					// Git stores commit time in seconds. The long factor avoids int overflow,
					// which would hit any time more than about 24.8 days after the epoch.
					return Optional.of(new CommitDescriptor(name, commit.getCommitTime() * 1000L));
				}
			}
			return Optional.empty();
		} catch (IOException | org.eclipse.jgit.api.errors.GitAPIException e) {
			throw new StorageException("Could not resolve revision " + revision + ": " + e.getMessage(), e);
		}
	}

	/** Returns whether the reference is the branch of the name. */
	private static boolean isBranch(Ref ref, String branchName) {
		return ref.getName().equals("refs/heads/" + branchName);
	}
}
