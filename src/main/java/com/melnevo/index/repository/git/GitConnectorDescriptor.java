/*
 * Describes the generic Git connector and lists a repository's branches. The configuration
 * framework fills the exposed fields, and init then loads the credentials named by account.
 * validate uses those credentials, through the static fetchBranches, to check that the default
 * branch exists, so init must run before validate. fetchBranches asks the remote for its heads
 * only and signs in only when a user name is stored. It is shared by the branch lister and the
 * GitHub connector.
 */
package com.melnevo.index.repository.git;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * The connector to a Git repository. The repository's location (a URL or a local path), user name and password are
 * the stored credentials named by the option "Account".
 */
public class GitConnectorDescriptor extends ConnectorDescriptorBase<Repository, String, ERepositoryConnector> {

	/** The name of the stored credentials. */
	@ConfigExposed(name = "Account", description = "The stored credentials that give the location of the repository.", required = true, changeRequiresReAnalysis = true)
	private String account;

	/** The branch that is analyzed by default. */
	@ConfigExposed(name = "Default branch name", description = "The branch that is analyzed by default.", changeRequiresReAnalysis = true)
	private String defaultBranchName = "main";

	/** The file name patterns that are analyzed. */
	@ConfigExposed(name = "Included file names", description = "Comma-separated patterns of the files that are analyzed.", changeRequiresReAnalysis = true, visibility = EConfigVisibility.ADVANCED)
	private String includedFileNames = "**";

	/** The credentials, set by {@link #init(ConfigurationInitializationContext)}. */
	private ExternalCredentials credentials;

	/** Constructor. */
	public GitConnectorDescriptor() {
		super(ERepositoryConnector.GIT);
	}

	/** {@inheritDoc} */
	@Override
	public String getUrl() {
		return "https://git-scm.com";
	}

	/** {@inheritDoc} */
	@Override
	public EConnectorType getConnectorType() {
		return EConnectorType.SOURCE_CODE_REPOSITORY;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return "Reads the code from a Git repository.";
	}

	/** {@inheritDoc} */
	@Override
	protected void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// The Account value selects the credentials, and validate and its error message later read
		// the location from them.
		credentials = context.getRequiredExternalCredentials(account);
	}

	/** Checks that the repository can be read and has the default branch. */
	@Override
	public void validate() throws ProjectConfigurationException {
		// Branches are compared by exact, case-sensitive name, so Main does not satisfy a default
		// of main.
		if (!fetchBranches(credentials).contains(defaultBranchName)) {
			throw new ProjectConfigurationException(
					"Default branch '" + defaultBranchName + "' not found in repository " + credentials.uri);
		}
	}

	/** Returns the names of the branches of the repository that the credentials give. */
	public static List<String> fetchBranches(ExternalCredentials credentials) throws ProjectConfigurationException {
		// setHeads(true) limits the listing to refs/heads/, which is what lets the prefix be cut
		// below without checking for it.
		LsRemoteCommand command = Git.lsRemoteRepository().setRemote(credentials.uri).setHeads(true);
		// Anonymous access is used when the user name is null or empty. A missing password is sent
		// as an empty string.
		if (credentials.username != null && !credentials.username.isEmpty()) {
			command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(credentials.username,
					credentials.password == null ? "" : credentials.password));
		}
		Collection<Ref> refs;
		try {
			refs = command.call();
		} catch (GitAPIException | RuntimeException e) {
			throw new ProjectConfigurationException(
					"Could not read Git repository " + credentials.uri + ": " + e.getMessage(), e);
		}
		List<String> branches = new ArrayList<>();
		for (Ref ref : refs) {
			// Only the eleven-character refs/heads/ prefix is removed, so refs/heads/feature/x
			// becomes feature/x.
			branches.add(ref.getName().substring(Constants.R_HEADS.length()));
		}
		return branches;
	}
}
