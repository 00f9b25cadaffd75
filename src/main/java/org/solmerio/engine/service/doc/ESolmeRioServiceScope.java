package org.solmerio.engine.service.doc;

/** Where a service answers. */
public enum ESolmeRioServiceScope {

	/** At /{id}/... */
	GLOBAL,

	/** At /p/{project}/{id}/... */
	PROJECT
}
