/*
 * Keeps raw bytes per uniform path in the "content" store, with no serialization. setContent
 * overwrites earlier content of the same path, and getContent returns null for a path that was
 * never set.
 */
package org.solmerio.engine.index.resource;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The binary elements (files without text, such as class files) of a project, historized, by uniform path. */
public class BinaryElementIndex extends IndexBase implements IProjectIndex {
	// The report parsers receive it with the other element indexes; the analysis stand-in keeps the model files.

	/** Returns the content of the element, or null. */
	public byte[] getContent(String uniformPath) throws StorageException {
		// Paths are compared by their exact bytes, so "a/b" and "a//b" are different keys.
		return openStore("content").get(StringUtils.stringToBytes(uniformPath));
	}

	/** Stores the content of the element. */
	public void setContent(String uniformPath, byte[] content) throws StorageException {
		openStore("content").put(StringUtils.stringToBytes(uniformPath), content);
	}
}
