/*
 * Resolves the named LDAP server option and its optional bind credentials into an LdapGroupSource,
 * then wraps that source in an import or a synchronize strategy tagged ldap: plus the server name.
 * Both strategy methods go through createGroupSource, so a missing option or missing credentials
 * fail the same way, with a BadRequestException, before any directory access.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.GroupImportStrategy;
import com.melnevo.core.authenticate.base.GroupSynchronizeStrategy;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;

/** Imports and synchronizes groups from the directory servers (LDAP) configured as server options. */
public class LdapToolProvider implements IAuthenticationToolProvider {

	/** {@inheritDoc} */
	@Override
	public AuthenticationToolServiceStrategyBase<?> createGroupImportStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		// The ldap: prefix matches the authenticator that LdapGroupSource writes into the users it
		// reads.
		return new GroupImportStrategy(createGroupSource(optionIndex, credentialsIndex, serverName),
				"ldap:" + serverName);
	}

	/** {@inheritDoc} */
	@Override
	public AuthenticationToolServiceStrategyBase<?> createGroupSynchronizeStrategy(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		return new GroupSynchronizeStrategy(createGroupSource(optionIndex, credentialsIndex, serverName),
				"ldap:" + serverName);
	}

	/** Creates the reader of the configured server with its credentials. */
	public static LdapGroupSource createGroupSource(ServerOptionIndex optionIndex,
			ExternalCredentialsIndex credentialsIndex, String serverName) throws StorageException, BadRequestException {
		// The cast relies on the option stored under auth.ldap being an LdapServerOption; the
		// server name selects one of several such options.
		LdapServerOption option = (LdapServerOption) ServerOptionRegistry.getInstance()
				.getServerMultiOption(LdapServerOption.OPTION_NAME, serverName, optionIndex);
		if (option == null) {
			throw new BadRequestException("No LDAP server is configured with the name " + serverName + ".");
		}
		ExternalCredentials credentials = null;
		// A null credentials name means an anonymous bind and passes null credentials on. A name
		// that resolves to nothing is an error, not a silent fallback to anonymous.
		if (option.credentialsName != null) {
			credentials = credentialsIndex.getExternalCredentials(option.credentialsName);
			if (credentials == null) {
				throw new BadRequestException("The credentials " + option.credentialsName + " of the LDAP server "
						+ serverName + " do not exist.");
			}
		}
		return new LdapGroupSource(option, credentials, serverName);
	}
}
