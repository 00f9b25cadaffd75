/*
 * Keeps, per model name, the uniform paths of all models with that name, stored as one serialized
 * array in the "paths" store.
 */
package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The uniform paths of the Simulink models of a project, historized, by model name. */
public class SimulinkModelInfoIndex extends IndexBase implements IProjectIndex {

	/** Returns the paths of the models named like the first part of the block id ("model/sub/block"). */
	public List<String> getUniformPathsForBlockId(String blockId) throws StorageException {
		// Only the text before the first slash is the key: "model/sub/block" looks up "model", and
		// a name without a slash is used whole.
		byte[] value = openStore("paths").get(StringUtils.stringToBytes(blockId.split("/")[0]));
		if (value == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(deserializeValue(value, String[].class)));
	}

	/** Adds the path of a model of the given name. */
	public void addModel(String modelName, String uniformPath) throws StorageException {
		// This is a read-modify-write of the whole list. The returned list is a fresh ArrayList,
		// so it can be appended to, and a path that is already known leaves the store untouched.
		List<String> paths = getUniformPathsForBlockId(modelName);
		if (!paths.contains(uniformPath)) {
			paths.add(uniformPath);
			openStore("paths").put(StringUtils.stringToBytes(modelName), serializeValue(paths));
		}
	}
}
