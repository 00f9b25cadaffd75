/*
 * Base for GitHub webhook endpoints. It fixes the GitHub change retriever as the class that the
 * inherited project lookup matches trigger descriptions against. It also lets subclasses load the
 * GitHub application configured in the server options.
 */
package com.melnevo.service.webhook;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.repository.git.github.GitHubChangeRetriever;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/** Provides helper functionality for web hook services handling GitHub events. */
public abstract class GitHubServiceBase extends GitManagementPlatformWebhookServiceBase {

	protected GitHubServiceBase() {
		// Projects are matched only when one of their repository triggers names this retriever
		// class.
		super(GitHubChangeRetriever.class);
	}

	/** Opens and loads the configured {@link GitHubApplicationDescription}. */
	protected GitHubApplicationDescription openApplicationDescription() throws StorageException, ServiceException {
		// Application settings are read from the global server option index, so every GitHub
		// service sees the same configuration.
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		return GitHubUtils.loadConfiguredApplication(optionIndex, InternalServiceException::new);
	}
}
