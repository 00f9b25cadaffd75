/*
 * Stores one TokenElementInfo per uniform path, keyed by the path's bytes and serialized by
 * ValueIndexBase. Every read and write goes through getStore. getStore uses the store view passed
 * to the constructor when there is one, and otherwise opens the store named by the discriminator,
 * falling back to "content". The String and UniformPath lookups share one key form, so a
 * UniformPath must render through toString exactly as the path string that setValue wrote.
 */
package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The elements (files) of a project with their text, historized, by uniform path. The discriminator names the store,
 * e.g. "content": the store "TokenElementIndex.content", which services also open as a branching layer.
 */
public class TokenElementIndex extends ValueIndexBase<TokenElementInfo> implements IProjectIndexWithDynamicName {

	/** The view of the store given on construction, or null to open the store of this index. */
	private final IStore store;

	/** Constructor used by the storage system. */
	public TokenElementIndex() {
		// Passes null, so getStore opens the store itself on every call instead of using a fixed
		// view.
		this(null);
	}

	/** Constructor on a view of the store. */
	public TokenElementIndex(IStore store) {
		super(TokenElementInfo.class);
		this.store = store;
	}

	/** {@inheritDoc} */
	@Override
	public String getIndexName() {
		return TokenElementIndex.class.getSimpleName();
	}

	/** {@inheritDoc} */
	@Override
	public TokenElementInfo getValue(String uniformPath) throws StorageException {
		// An absent key gives a null value here, which this method passes on as null rather than
		// raising an error.
		byte[] value = getStore().get(StringUtils.stringToBytes(uniformPath));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, TokenElementInfo.class);
	}

	/** Returns the element of the uniform path, or null. */
	public TokenElementInfo getValue(UniformPath uniformPath) throws StorageException {
		return getValue(uniformPath.toString());
	}

	/** Returns the elements of the uniform paths, in their order; null for a path without element. */
	public List<TokenElementInfo> getValues(List<String> uniformPaths) throws StorageException {
		List<TokenElementInfo> result = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			// Null results are added too, so the result has one slot per input path at the same
			// position: for the paths ["a", "b"] with only "b" stored, the result is [null, info
			// of b].
			result.add(getValue(uniformPath));
		}
		return result;
	}

	/** Stores the element. */
	public void setValue(TokenElementInfo element) throws StorageException {
		// The key comes from the element's own uniform path, so getValue and removeValue must be
		// given that same string to reach it.
		getStore().put(StringUtils.stringToBytes(element.getUniformPath()), serializeValue(element));
	}

	/** Removes the element of the uniform path. */
	public void removeValue(String uniformPath) throws StorageException {
		getStore().remove(StringUtils.stringToBytes(uniformPath));
	}

	/** Returns the uniform paths of the elements that start with the prefix, sorted. */
	public List<String> getKeysStartingWith(String prefix) throws StorageException {
		List<String> keys = new ArrayList<>();
		getStore().scan(StringUtils.stringToBytes(prefix), (key, value) -> keys.add(StringUtils.bytesToString(key)));
		return keys;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getAllKeys() throws StorageException {
		return getKeysStartingWith("");
	}

	/** Returns the store. */
	private IStore getStore() throws StorageException {
		if (store != null) {
			return store;
		}
		// With no discriminator the store "content" is opened; with the discriminator "x", the
		// store "x".
		return openStore(discriminator == null ? "content" : discriminator);
	}
}
