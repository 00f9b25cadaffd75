/*
 * Stores one serialized assessment per architecture in the index's "assessments" store, keyed by
 * the bytes of the uniform path. Reads, writes, removals and the key listing all open that same
 * store, so getValue deserializes back exactly what setValue wrote.
 */
package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The assessments of a project's architectures, historized, by the uniform path of the architecture. */
public class ArchitectureAssessmentIndex extends IndexBase implements IProjectIndex {

	/** {@inheritDoc} */
	@Override
	public String getIndexName() {
		return "architecture-assessment";
	}

	/** Returns the assessment of the architecture, or null. */
	public ArchitectureAssessmentInfo getValue(String uniformPath) throws StorageException {
		byte[] value = openStore("assessments").get(StringUtils.stringToBytes(uniformPath));
		// An absent key yields null instead of an exception, so callers must check for it.
		if (value == null) {
			return null;
		}
		return deserializeValue(value, ArchitectureAssessmentInfo.class);
	}

	/** Stores the assessment of the architecture. */
	public void setValue(String uniformPath, ArchitectureAssessmentInfo assessment) throws StorageException {
		openStore("assessments").put(StringUtils.stringToBytes(uniformPath), serializeValue(assessment));
	}

	/** Removes the assessment of the architecture. */
	public void removeValue(String uniformPath) throws StorageException {
		openStore("assessments").remove(StringUtils.stringToBytes(uniformPath));
	}

	/** Returns the uniform paths of all assessed architectures. */
	public List<String> getAllKeys() throws StorageException {
		List<String> keys = new ArrayList<>();
		// An empty prefix makes the scan visit every key. Values are ignored, and each key is
		// turned back into its uniform path in the order the store delivers them.
		openStore("assessments").scan(new byte[0], (key, value) -> keys.add(StringUtils.bytesToString(key)));
		return keys;
	}
}
