/*
 * Hands out the file lister for a repository connector kind, and only Git gets one. The lister
 * reads the configured default branch from a local clone. The lambda checks for credentials, picks
 * the branch (falling back to main) and calls fetchGitFiles. fetchGitFiles resolves the branch
 * head, walks that commit's tree and gathers every file path. Open and read failures come back as
 * ProjectConfigurationException naming the location.
 */
package com.melnevo.index.repository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Gives the files retriever of a repository connector. */
public class FilesRetrieverFactory {

	/** Returns the files retriever of the connector, or null if it has none. */
	public static IFilesRetriever getFilesRetriever(ERepositoryConnector repositoryConnector,
			SchemaAwareStorageSystem globalStorageSystem) {
		if (repositoryConnector != ERepositoryConnector.GIT) {
			return null;
		}
		return (projectExists, username, credentials, configuration, projectId) -> {
			if (credentials == null) {
				throw new ProjectConfigurationException(
						"External credentials not found: " + configuration.getOptionValue("Account"));
			}
			String branch = configuration.getOptionValue("Default branch name");
			// An unset Default branch name option means main, the same default the Git connector
			// gives its field.
			return fetchGitFiles(credentials, branch == null ? "main" : branch);
		};
	}

	/** Returns the paths of the files at the head of the branch of the local Git repository the credentials give. */
	private static List<String> fetchGitFiles(ExternalCredentials credentials, String branch)
			throws ProjectConfigurationException {
		try (Git git = Git.open(new File(credentials.uri)); RevWalk walk = new RevWalk(git.getRepository());
				TreeWalk treeWalk = new TreeWalk(git.getRepository())) {
			// Only refs/heads/<branch> is resolved, so a tag or remote-tracking ref with that name
			// is not found. For example, branch dev resolves refs/heads/dev, and an absent branch
			// becomes a configuration error.
			ObjectId head = git.getRepository().resolve(Constants.R_HEADS + branch);
			if (head == null) {
				throw new ProjectConfigurationException(
						"Default branch '" + branch + "' not found in repository " + credentials.uri);
			}
			treeWalk.addTree(walk.parseCommit(head).getTree());
			// Recursive mode descends into subtrees and reports file paths such as
			// src/app/Main.java rather than the directory src.
			treeWalk.setRecursive(true);
			List<String> files = new ArrayList<>();
			while (treeWalk.next()) {
				files.add(treeWalk.getPathString());
			}
			return files;
		} catch (IOException e) {
			// A location that cannot be opened as a local repository fails with an IOException, so
			// it is also reported as a configuration error.
			throw new ProjectConfigurationException(
					"Could not read Git repository " + credentials.uri + ": " + e.getMessage(), e);
		}
	}
}
