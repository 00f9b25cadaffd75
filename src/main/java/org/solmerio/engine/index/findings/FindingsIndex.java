/*
 * Stores the findings of each uniform path as an array of IndexFinding in the store "values",
 * keyed by the path's bytes. setFindings converts incoming findings into IndexFinding copies
 * before writing them, and removes the key for an empty list. getAllUniformPathsAndFindings reads
 * every entry back as path and list pairs.
 */
package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The origin findings of a project by uniform path: the findings as the analysis and the uploads found them, before
 * tracking, historized by branch and commit.
 */
public class FindingsIndex extends IndexBase implements IProjectIndex {

	/** Stores the findings of the path; an empty list removes the path. */
	public void setFindings(String uniformPath, List<? extends DetachedFinding> findings) throws StorageException {
		// No key is left for a path without findings, so reading never yields an empty list.
		if (findings.isEmpty()) {
			openStore("values").remove(StringUtils.stringToBytes(uniformPath));
		} else {
			List<IndexFinding> origin = new ArrayList<>();
			for (DetachedFinding finding : findings) {
				// Each copy takes group, category, message, location, type id, assessment and all
				// properties, so nothing else of the incoming finding is stored.
				IndexFinding copy = new IndexFinding(finding.getGroupName(), finding.getCategoryName(),
						finding.getMessage(), finding.getLocation());
				copy.setTypeId(finding.getTypeId());
				copy.setAssessment(finding.getAssessment());
				copy.getProperties().putAll(finding.getProperties());
				origin.add(copy);
			}
			openStore("values").put(StringUtils.stringToBytes(uniformPath),
					serializeValue(origin.toArray(new IndexFinding[0])));
		}
	}

	/** Returns the findings of all paths, sorted by path. */
	public PairList<String, List<IndexFinding>> getAllUniformPathsAndFindings() throws StorageException {
		List<byte[][]> raw = new ArrayList<>();
		// Raw bytes are collected first and deserialized after the scan, because deserializeValue
		// throws the checked StorageException, which the callback cannot throw.
		openStore("values").scan(new byte[0], (key, value) -> raw.add(new byte[][] { key, value }));
		PairList<String, List<IndexFinding>> entries = new PairList<>();
		for (byte[][] entry : raw) {
			entries.add(StringUtils.bytesToString(entry[0]),
					new ArrayList<>(Arrays.asList(deserializeValue(entry[1], IndexFinding[].class))));
		}
		return entries;
	}
}
