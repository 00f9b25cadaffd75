/*
 * A checked exception, so callers such as the AnalysisProfileDocumentationBuilder constructor must
 * declare or handle it; it carries only a message.
 */
package com.melnevo.service.documentation;

/** Documentation could not be built from the given configuration. */
public class DocumentationBuilderException extends Exception {

	/** {@link java.io.Serializable} UID */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public DocumentationBuilderException(String message) {
		super(message);
	}
}
