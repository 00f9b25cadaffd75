package com.melnevo.core.authenticate.base;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;

/** Creates the group import and synchronization strategies for one kind of remote server. */
public interface IAuthenticationToolProvider {

	/**
	 * Creates the strategy that imports a group from the configured server of that name; an
	 * unknown server is a {@link BadRequestException}.
	 */
	AuthenticationToolServiceStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException;

	/**
	 * Creates the strategy that synchronizes the groups with the configured server of that name; an
	 * unknown server is a {@link BadRequestException}.
	 */
	AuthenticationToolServiceStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException;
}
