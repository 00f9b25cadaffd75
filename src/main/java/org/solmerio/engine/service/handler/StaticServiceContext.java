/*
 * Holds the five server-wide collaborators that every request needs, fixed at construction and
 * returned unchanged by the getters. The fields are final and never reassigned, so one instance
 * can be handed to all request threads. The objects themselves are shared, not copied.
 */
package org.solmerio.engine.service.handler;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.service.config.ServerConfiguration;

/** The context that all requests share. */
public class StaticServiceContext implements IStaticServiceContext {

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The loader of analysis specifications. */
	private final SpecificationLoader specificationLoader;

	/** The URL prefix. */
	private final String urlPrefix;

	/** The server configuration. */
	private final ServerConfiguration serverConfiguration;

	/** The lock provider. */
	private final ILockProvider lockProvider;

	/** Constructor. */
	public StaticServiceContext(IndexLayer indexLayer, SpecificationLoader specificationLoader, String urlPrefix,
			ServerConfiguration serverConfiguration, ILockProvider lockProvider) {
		// No argument is checked for null; a null passed here is returned later by its getter.
		this.indexLayer = indexLayer;
		this.specificationLoader = specificationLoader;
		this.urlPrefix = urlPrefix;
		this.serverConfiguration = serverConfiguration;
		this.lockProvider = lockProvider;
	}

	/**
	 * Each getter returns the exact reference given to the constructor.
	 */
	@Override
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	@Override
	public SpecificationLoader getSpecificationLoader() {
		return specificationLoader;
	}

	@Override
	public String getUrlPrefix() {
		return urlPrefix;
	}

	@Override
	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	@Override
	public ILockProvider getLockProvider() {
		return lockProvider;
	}
}
