/*
 * Serves BasicTokenElementInfo values by reading through to the TokenElementIndex opened under the
 * name "content", so this index stores nothing of its own. Each call reopens that index with this
 * index's historyOption, so both read the same history view.
 */
package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/** The elements (files) of a project's content, as in the {@link TokenElementIndex} "content". */
public class BasicTokenElementIndex extends ValueIndexBase<BasicTokenElementInfo> implements IProjectIndex {

	/** Constructor. */
	public BasicTokenElementIndex() {
		super(BasicTokenElementInfo.class);
	}

	/** {@inheritDoc} */
	@Override
	public BasicTokenElementInfo getValue(String uniformPath) throws StorageException {
		return getContentIndex().getValue(uniformPath);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getAllKeys() throws StorageException {
		// An empty prefix matches every key, so this lists all paths of the content index.
		return getContentIndex().getKeysStartingWith("");
	}

	/** Returns the content index in this index's history option. */
	private TokenElementIndex getContentIndex() throws StorageException {
		return storageSystem.openProjectIndex(TokenElementIndex.class, "content", historyOption);
	}

	/** Returns the elements of the uniform paths, in their order; null for a path without element. */
	public List<BasicTokenElementInfo> getValues(List<String> uniformPaths) throws StorageException {
		// The result is copied into a new list, so callers may change it without touching the list
		// the content index returned.
		return new ArrayList<>(getContentIndex().getValues(uniformPaths));
	}
}
