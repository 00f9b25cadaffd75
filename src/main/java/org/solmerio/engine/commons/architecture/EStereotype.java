package org.solmerio.engine.commons.architecture;

/** The stereotype of an architecture component, which changes how policies apply to it. */
public enum EStereotype {

	/** A plain component. */
	NONE,

	/** A component that every other component may use. */
	PUBLIC,

	/** A component whose inner components are hidden from the outside. */
	COMPONENT_INTERFACE
}
