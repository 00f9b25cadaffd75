/*
 * Declares the per-request view a service gets of the server: storage and index access, the
 * request's project and user with their permissions, the shared configuration, the specification
 * loader, messaging and locking. Project storage comes in two forms. One serves the request's own
 * project and may return null; the other takes a named project and is declared to throw
 * StorageException. The only method with a body derives the service-log setting from the server
 * configuration.
 */
package org.solmerio.engine.service.core;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.logging.ILogger;

/** What a service knows about the request it answers. */
public interface ISolmeRioServiceInfo {

	/** Returns the index layer. */
	IndexLayer getIndexLayer();

	/** Returns the logger, which writes to the service log. */
	ILogger getLogger();

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns the storage system of the request's project, or null if it names none. */
	CommitResolvingStorageSystem getProjectStorageSystem();

	/** Returns the storage system of the given project. */
	CommitResolvingStorageSystem getProjectStorageSystem(String project) throws StorageException;

	/** Returns the id of the request's project, or null. */
	String getProjectId();

	/** Returns what the user may do. */
	ServicePermissions getPermissions();

	/** Returns the user, or null if nobody is logged in. */
	User getUser();

	/** Returns the server configuration. */
	ServerConfiguration getServerConfiguration();

	/** Returns whether the service log names users, else it names them by a pseudonym. */
	default boolean isServiceLogIncludeUsers() {
		// Reads the setting anew from the configuration on each call, so implementations need not
		// keep it; an unset value means true.
		return getServerConfiguration().isServiceLogIncludeUsers();
	}

	/** Returns the loader of analysis specifications. */
	SpecificationLoader getSpecificationLoader();

	/** Returns the message broker. */
	IMessageBroker getMessageBroker();

	/** Returns the lock provider. */
	ILockProvider getLockProvider();

	/** Returns the handler that knows callers and starts their sessions. */
	AuthenticationRequestHandler getAuthenticationRequestHandler();
}
