/*
 * Stores the serialized fragments of each subsystem under its raw key in one store. setFragments
 * replaces the whole list for a key, removeFragments drops it, and getFragmentsForRawKeys reads
 * many keys in one call.
 */
package com.melnevo.index.simulink.clones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The clone fragments of each Simulink subsystem, historized, by raw key (model path and subsystem location). */
public class SimulinkCloneFragmentIndex extends IndexBase implements IProjectIndex {

	/** Returns the fragments stored for each raw key, in the keys' order; an empty list for an unknown key. */
	public List<List<SimulinkCloneFragment>> getFragmentsForRawKeys(List<String> rawKeys) throws StorageException {
		List<List<SimulinkCloneFragment>> result = new ArrayList<>();
		for (String rawKey : rawKeys) {
			// Each key gives exactly one list at the same position, so callers can pair the result
			// with their keys.
			byte[] value = openStore("fragments").get(StringUtils.stringToBytes(rawKey));
			if (value == null) {
				result.add(new ArrayList<>());
			} else {
				// Copied into an ArrayList so the caller can add to or remove from the list.
				result.add(new ArrayList<>(Arrays.asList(deserializeValue(value, SimulinkCloneFragment[].class))));
			}
		}
		return result;
	}

	/** Stores the fragments of the raw key, replacing those stored before. */
	public void setFragments(String rawKey, List<SimulinkCloneFragment> fragments) throws StorageException {
		// An empty list is stored as such, while removeFragments leaves the key unknown; both read
		// back as an empty list.
		openStore("fragments").put(StringUtils.stringToBytes(rawKey), serializeValue(fragments));
	}

	/** Removes the fragments of the raw key. */
	public void removeFragments(String rawKey) throws StorageException {
		openStore("fragments").remove(StringUtils.stringToBytes(rawKey));
	}
}
