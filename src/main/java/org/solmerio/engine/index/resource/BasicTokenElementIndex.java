package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** The elements (files) of a project's content, as in the {@link TokenElementIndex} "content". */
public class BasicTokenElementIndex extends IndexBase implements IProjectIndex {

	/** Returns the elements of the uniform paths, in their order; null for a path without element. */
	public List<BasicTokenElementInfo> getValues(List<String> uniformPaths) throws StorageException {
		return new ArrayList<>(storageSystem.openProjectIndex(TokenElementIndex.class, "content", historyOption)
				.getValues(uniformPaths));
	}
}
