package org.solmerio.engine.service.api.doc;

/**
 * The kind of a REST service, set with {@link ServiceType}.
 */
public enum EServiceType {

	/** A regular service. The type of all services without {@link ServiceType}. */
	CORE,

	/** A service used only by the web UI. Never documented. */
	WEB_UI,

	/** A service for debugging. */
	DEBUG
}
