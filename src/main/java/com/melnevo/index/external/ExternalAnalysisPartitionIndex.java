/*
 * Checks partition names and keeps, per project, a store whose keys are the names of partitions
 * that received coverage. Recording writes the name as a key with a one-byte marker value, and
 * listing collects the keys.
 */
package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The partitions of external analysis results: each upload goes into a named partition. */
public class ExternalAnalysisPartitionIndex extends IndexBase implements IProjectIndex {

	/** The store of the partitions that received coverage, on any branch. */
	private static final String COVERAGE_PARTITIONS_STORE = "coverage-partitions";

	/** What a partition name may consist of. */
	private static final Pattern PARTITION_NAME_PATTERN = Pattern.compile("[^/\\\\:*?\"<>|\\p{Cntrl}]+");

	/** Throws {@link BadRequestException} unless the name is a valid partition name. */
	public static void validatePartitionName(String partition) {
		// matches() needs the whole name to fit: one or more characters, none of them a slash,
		// backslash, colon, asterisk, question mark, double quote, angle bracket, bar or control
		// character. So "unit-tests" passes, while "" and "a/b" are rejected.
		if (!PARTITION_NAME_PATTERN.matcher(partition).matches()) {
			throw new BadRequestException("Invalid partition name '" + partition
					+ "': it must not be empty nor contain / \\ : * ? \" < > | or control characters.");
		}
	}

	/** Records that the partition received coverage. */
	public void addCoveragePartition(String partition) throws StorageException {
		// Only the key matters; recording the same partition again writes the same key, so the
		// list holds it once.
		openStore(COVERAGE_PARTITIONS_STORE).put(StringUtils.stringToBytes(partition), new byte[] { 1 });
	}

	/** Returns the partitions that received coverage on any branch, in natural order. */
	public List<String> getCoveragePartitions() throws StorageException {
		List<String> partitions = new ArrayList<>();
		openStore(COVERAGE_PARTITIONS_STORE).scan(new byte[0],
				(key, value) -> partitions.add(StringUtils.bytesToString(key)));
		return partitions;
	}
}
