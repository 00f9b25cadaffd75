/*
 * Stores each folder as a serialized ContainerInfo under its uniform path in the "containers"
 * store; files get no record of their own. getResourceType derives a path's type from these
 * records: a stored container is a container, and otherwise the path must appear in its parent
 * container's child list to count as a file. getIndexName returns the class name, so every
 * dynamically named instance shares one index.
 */
package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The folders of a project's code, historized: each container with its children. A path is a container if it is
 * stored here, a file if its parent lists it, else unknown. The root is the empty path.
 */
public class ContainerIndex extends IndexBase implements IProjectIndex, IProjectIndexWithDynamicName {

	/** Returns the container of the path, or null. */
	public ContainerInfo getValue(String uniformPath) throws StorageException {
		// Returns null for a missing path, which getResourceType relies on to tell containers from
		// everything else.
		byte[] value = openStore("containers").get(StringUtils.stringToBytes(uniformPath));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, ContainerInfo.class);
	}

	/** Stores the container. */
	public void setValue(ContainerInfo container) throws StorageException {
		// The key comes from the container's own path, so storing a container again replaces its
		// earlier record.
		openStore("containers").put(StringUtils.stringToBytes(container.getUniformPath()), serializeValue(container));
	}

	/** Removes the container of the path. */
	public void removeValue(String uniformPath) throws StorageException {
		// Only this container's record is removed. Records of its child containers and the
		// parent's child list stay unchanged.
		openStore("containers").remove(StringUtils.stringToBytes(uniformPath));
	}

	/** Returns the type of the resource at the path. */
	public EResourceType getResourceType(String uniformPath) throws StorageException {
		if (getValue(uniformPath) != null) {
			return EResourceType.CONTAINER;
		}
		// The parent is the text before the last slash, or the root "" when there is no slash:
		// "src/a.c" checks container "src", and "a.c" checks the root. The child list is matched
		// against the full path, not just the name. Each call makes up to two store reads.
		int slash = uniformPath.lastIndexOf('/');
		ContainerInfo parent = getValue(slash < 0 ? "" : uniformPath.substring(0, slash));
		if (parent != null && parent.getChildren().contains(uniformPath)) {
			return EResourceType.FILE;
		}
		return EResourceType.UNKNOWN;
	}

	/** Returns the types of the resources at the paths, in their order. */
	public PairList<String, EResourceType> getResourceTypes(List<String> uniformPaths) throws StorageException {
		PairList<String, EResourceType> result = new PairList<>();
		for (String uniformPath : uniformPaths) {
			result.add(uniformPath, getResourceType(uniformPath));
		}
		return result;
	}

	/** {@inheritDoc} One index, whatever name it is opened with. */
	@Override
	public String getIndexName() {
		return ContainerIndex.class.getSimpleName();
	}

	/** Returns whether the path is a file. */
	public boolean isFile(String uniformPath) throws StorageException {
		return getResourceType(uniformPath) == EResourceType.FILE;
	}

	/** Returns the containers whose paths start with the prefix, by path in path order. */
	public PairList<String, ContainerInfo> getEntriesStartingWith(String prefix) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		// The scan matches raw text, so prefix "src" also returns "srcgen", with no folder
		// boundary applied. Each result is keyed by the container's stored path, not by the
		// decoded store key.
		openStore("containers").scan(StringUtils.stringToBytes(prefix), (key, value) -> values.add(value));
		PairList<String, ContainerInfo> result = new PairList<>();
		for (byte[] value : values) {
			ContainerInfo container = deserializeValue(value, ContainerInfo.class);
			result.add(container.getUniformPath(), container);
		}
		return result;
	}
}
