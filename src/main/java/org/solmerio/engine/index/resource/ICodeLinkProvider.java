package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Finds links from regions of a code file to other artifacts. */
public interface ICodeLinkProvider {

	/** Returns the links found in the content of the file with the given uniform path. */
	List<CodeLink> getCodeLinks(String uniformPath, String content) throws StorageException;
}
