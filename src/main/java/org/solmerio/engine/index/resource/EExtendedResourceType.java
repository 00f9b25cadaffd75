package org.solmerio.engine.index.resource;

/** What else than file or folder a resource is. */
public enum EExtendedResourceType {

	/** A file in a language that the analysis reads. */
	CODE,

	/** An architecture definition. */
	ARCHITECTURE
}
