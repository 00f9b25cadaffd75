/*
 * Keeps one merged line coverage per partition and file in a single store, keyed by partition and
 * path. addCoverage reads the stored coverage, feeds its lines and then the upload's lines into a
 * fresh LineCoverageInfo, and writes the result back. Each call is therefore a read-modify-write
 * on one key.
 */
package com.melnevo.index.testcoverage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The uploaded line coverage of each file per upload partition, historized: the coverage of all uploads of a
 * partition, merged line by line.
 */
public class LineCoverageIndex extends IndexBase implements IProjectIndex {

	/** Returns the coverage of each of the files in the partition, in order, with null for a file without one. */
	public List<LineCoverageInfo> getCoverageInfos(String partition, List<String> uniformPaths)
			throws StorageException {
		List<LineCoverageInfo> coverageInfos = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			byte[] value = openStore("coverage").get(toKey(partition, uniformPath));
			// The result has one entry per path at the same position, with null where nothing is
			// stored.
			coverageInfos.add(value == null ? null : deserializeValue(value, LineCoverageInfo.class));
		}
		return coverageInfos;
	}

	/**
	 * Adds uploaded coverage of the file to the partition's: each line keeps its best coverage, the merged coverage
	 * takes the time and method accuracy of the upload.
	 */
	public void addCoverage(String partition, String uniformPath, LineCoverageInfo coverage) throws StorageException {
		// The merged value takes the timestamp and method accuracy of the new upload only,
		// whatever the stored value held.
		LineCoverageInfo merged = new LineCoverageInfo(coverage.getTimestamp(), coverage.isMethodAccurate());
		LineCoverageInfo stored = getCoverageInfos(partition, List.of(uniformPath)).get(0);
		if (stored != null) {
			stored.getLines().forEach(merged::addLineCoverage);
		}
		// The upload's lines are added after the stored ones; addLineCoverage decides how two
		// values for the same line combine.
		coverage.getLines().forEach(merged::addLineCoverage);
		openStore("coverage").put(toKey(partition, uniformPath), serializeValue(merged));
	}

	/** Removes the coverage of the file in the partition. */
	public void removeCoverage(String partition, String uniformPath) throws StorageException {
		openStore("coverage").remove(toKey(partition, uniformPath));
	}

	/** Returns the key of the file in the partition; a partition name holds no slash. */
	private static byte[] toKey(String partition, String uniformPath) {
		// For example, partition "unit" and path "src/A.java" give "unit/src/A.java". Since
		// partition names hold no slash, the first slash always ends the partition.
		return StringUtils.stringToBytes(partition + "/" + uniformPath);
	}
}
