package org.solmerio.engine.service.doc;

/** The kind of a service. */
public enum ESolmeRioServiceType {

	/** A core service. */
	CORE,

	/** A debug service. */
	DEBUG,

	/** A service for the web UI. */
	WEB_UI
}
