/*
 * Base for server parts that need the index layer, the specification loader and the lock provider;
 * start stores all three and then calls startDemons.
 */
package org.solmerio.engine.index.run;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/** Base class of the parts of the server that run on the index layer, started once. */
public abstract class IndexRunnableBase {

	/** The index layer. */
	protected IndexLayer indexLayer;

	/** The loader of analysis specifications. */
	protected SpecificationLoader specLoader;

	/** The lock provider. */
	protected ILockProvider lockProvider;

	/** Starts this part on the given index layer. */
	public void start(IndexLayer indexLayer, SpecificationLoader specLoader, ILockProvider lockProvider) {
		this.indexLayer = indexLayer;
		this.specLoader = specLoader;
		this.lockProvider = lockProvider;
		// Runs last, so subclasses find all three fields set when their background work begins.
		startDemons();
	}

	/** Starts what runs in the background. */
	protected abstract void startDemons();
}
