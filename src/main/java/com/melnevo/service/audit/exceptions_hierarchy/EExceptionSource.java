/*
 * Classifies where an exception in a hierarchy comes from, and gives each origin a flag that tells
 * whether a leaf exception of that origin stays in the tree.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

/** Where an exception of a hierarchy is defined. */
public enum EExceptionSource {

	/** In the analysed project's code; kept in the tree even without subclasses. */
	APPLICATION_SOURCE_CODE(true),

	/** In the language's library; kept only as the base of other exceptions. */
	LANGUAGE_LIBRARY(false),

	/** Only named as a base class, defined neither in the project nor in the known library. */
	UNKNOWN(false);

	/** Whether the exception stays in the tree when no exception extends it. */
	private final boolean keepIfNoChildrenExist;

	/** Constructor. */
	EExceptionSource(boolean keepIfNoChildrenExist) {
		this.keepIfNoChildrenExist = keepIfNoChildrenExist;
	}

	/** Returns whether the exception stays in the tree when no exception extends it. */
	public boolean isKeepIfNoChildrenExist() {
		return keepIfNoChildrenExist;
	}
}
