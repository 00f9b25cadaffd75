/*
 * Carries what connectors need while they are loaded: an optional user, the index layer, a
 * credentials provider and the reason for loading. ProjectConfiguration.retrieveConnectors builds
 * one for each call with PROJECT_CREATION. ConnectorDescriptorBase.load passes it to init, where a
 * connector can resolve named credentials through getRequiredExternalCredentials. All fields are
 * final and set only in the constructor.
 */
package org.solmerio.engine.index.configuration.model;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;

/** What connectors need when they are loaded from a configuration: the user, the storage and the credentials. */
public class ConfigurationInitializationContext {

	/** Why a configuration is loaded. */
	public enum EInitializationReason {

		/** A project is created or changed. */
		PROJECT_CREATION,

		/** A project is analyzed anew. */
		PROJECT_REANALYSIS,

		/** A configuration is only checked. */
		VALIDATION
	}

	/** The user on whose behalf the configuration is loaded, if any. */
	private final Optional<String> user;

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The provider of stored credentials. */
	private final IExternalCredentialsProvider credentialsProvider;

	/** The reason. */
	private final EInitializationReason reason;

	/** Constructor. */
	public ConfigurationInitializationContext(Optional<String> user, IndexLayer indexLayer,
			IExternalCredentialsProvider credentialsProvider, EInitializationReason reason) {
		// No argument is checked. The user is an Optional rather than null, and retrieveConnectors
		// uses Optional.ofNullable to get one.
		this.user = user;
		this.indexLayer = indexLayer;
		this.credentialsProvider = credentialsProvider;
		this.reason = reason;
	}

	/** Constructor for a validation without a user. */
	public ConfigurationInitializationContext(IndexLayer indexLayer, IExternalCredentialsProvider credentialsProvider) {
		// Delegates with an empty user and the VALIDATION reason, so this form can carry no user.
		this(Optional.empty(), indexLayer, credentialsProvider, EInitializationReason.VALIDATION);
	}

	/** Returns the user, if any. */
	public Optional<String> getUser() {
		return user;
	}

	/** Returns the index layer. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the provider of stored credentials. */
	public IExternalCredentialsProvider getCredentialsProvider() {
		return credentialsProvider;
	}

	/** Returns the stored credentials of the name; missing ones or a storage failure are a configuration error. */
	public ExternalCredentials getRequiredExternalCredentials(String account) throws ProjectConfigurationException {
		ExternalCredentials credentials;
		try {
			// A StorageException is rethrown as a ProjectConfigurationException that keeps its
			// message and cause, so callers handle a single exception type.
			credentials = credentialsProvider.getExternalCredentials(account);
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Could not read external credentials: " + e.getMessage(), e);
		}
		// A null result from the provider counts as missing credentials, and the message names the
		// requested account.
		if (credentials == null) {
			throw new ProjectConfigurationException("External credentials not found: " + account);
		}
		return credentials;
	}

	/** Returns the reason. */
	public EInitializationReason getReason() {
		return reason;
	}
}
