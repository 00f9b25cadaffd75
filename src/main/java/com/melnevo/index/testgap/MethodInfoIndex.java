/*
 * Keeps the serialized array of each file's methods in one store, keyed by uniform path. Single
 * files are read with getMethods and written or removed by path.
 * getAssociatedMethodInfosForExactPaths reads several paths and tags each method with its path,
 * and getMethodsStartingWith scans all paths under a prefix.
 */
package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The methods of each source file of a project, historized: the analysis writes the methods of a file at each commit
 * that changes them; reads see the methods as of the index's history access option.
 */
public class MethodInfoIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE = "methods";

	/** Returns the methods of the file, or an empty list. */
	public List<MethodInfo> getMethods(String uniformPath) throws StorageException {
		byte[] value = openStore(STORE).get(StringUtils.stringToBytes(uniformPath));
		if (value == null) {
			return new ArrayList<>();
		}
		// Copied into an ArrayList, so the caller gets a list it can change.
		return new ArrayList<>(Arrays.asList(deserializeValue(value, MethodInfo[].class)));
	}

	/** Returns the methods of the files, each with the uniform path of its file. */
	public List<AssociatedMethodInfo> getAssociatedMethodInfosForExactPaths(List<String> uniformPaths)
			throws StorageException {
		List<AssociatedMethodInfo> methods = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			// A path with no stored methods adds nothing, so the result does not show which paths
			// were unknown. Methods keep the order of the paths and of each file's list.
			for (MethodInfo method : getMethods(uniformPath)) {
				methods.add(new AssociatedMethodInfo(uniformPath, method));
			}
		}
		return methods;
	}

	/** Sets the methods of the file. */
	public void setMethods(String uniformPath, List<MethodInfo> methods) throws StorageException {
		openStore(STORE).put(StringUtils.stringToBytes(uniformPath), serializeValue(methods));
	}

	/** Removes the methods of the file. */
	public void removeMethods(String uniformPath) throws StorageException {
		openStore(STORE).remove(StringUtils.stringToBytes(uniformPath));
	}

	/** Returns the methods of all files whose uniform path starts with the prefix, by uniform path. */
	public PairList<String, List<MethodInfo>> getMethodsStartingWith(String prefix) throws StorageException {
		List<byte[][]> raw = new ArrayList<>();
		// The key and value of each scanned entry are kept as a pair of byte arrays and decoded
		// only after the scan returns.
		openStore(STORE).scan(StringUtils.stringToBytes(prefix), (key, value) -> raw.add(new byte[][] { key, value }));
		PairList<String, List<MethodInfo>> result = new PairList<>();
		for (byte[][] entry : raw) {
			// Arrays.asList gives fixed-size lists here, unlike getMethods: elements can be
			// replaced but not added or removed. An empty prefix returns every file.
			result.add(StringUtils.bytesToString(entry[0]), Arrays.asList(deserializeValue(entry[1], MethodInfo[].class)));
		}
		return result;
	}
}
