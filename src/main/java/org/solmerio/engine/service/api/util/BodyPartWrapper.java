/*
 * Holds one uploaded part of a multipart request as an immutable pair of a file name and its
 * content as a String. The pair is passed on through the IExternalUploadRequestPart type.
 */
package org.solmerio.engine.service.api.util;

/** One uploaded body part of a multi-part request: its file name and its content. */
public class BodyPartWrapper implements IExternalUploadRequestPart {

	/** The file name, or null if the part named none. */
	private final String fileName;

	/** The content. */
	private final String bodyPart;

	/** Constructor. */
	public BodyPartWrapper(String fileName, String bodyPart) {
		// Both values are stored as given. Null is allowed for the file name, and the content is
		// not checked.
		this.fileName = fileName;
		this.bodyPart = bodyPart;
	}

	/** Returns the file name, or null if the part named none. */
	public String getFileName() {
		return fileName;
	}

	/** Returns the content. */
	public String getBodyPart() {
		return bodyPart;
	}
}
