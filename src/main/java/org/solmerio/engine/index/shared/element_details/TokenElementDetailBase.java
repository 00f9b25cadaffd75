package org.solmerio.engine.index.shared.element_details;

/** Base of the details that override what is derived from a token element, e.g. its macro definitions. */
public abstract class TokenElementDetailBase {
	// marker base of element details
}
