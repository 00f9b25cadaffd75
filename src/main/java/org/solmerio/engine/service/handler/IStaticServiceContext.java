package org.solmerio.engine.service.handler;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.service.config.ServerConfiguration;

/** What all requests share: storage, configuration and locks. */
public interface IStaticServiceContext {

	/** Returns the index layer. */
	IndexLayer getIndexLayer();

	/** Returns the loader of analysis specifications. */
	SpecificationLoader getSpecificationLoader();

	/** Returns the URL prefix. */
	String getUrlPrefix();

	/** Returns the server configuration. */
	ServerConfiguration getServerConfiguration();

	/** Returns the lock provider. */
	ILockProvider getLockProvider();
}
