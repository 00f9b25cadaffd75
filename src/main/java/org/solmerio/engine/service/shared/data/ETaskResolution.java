package org.solmerio.engine.service.shared.data;

/** How a resolved task ended. */
public enum ETaskResolution {

	/** No resolution yet. */
	NONE,

	/** The task was done. */
	DONE,

	/** The task will not be done. */
	WONT_FIX,

	/** The task repeats another one. */
	DUPLICATE
}
