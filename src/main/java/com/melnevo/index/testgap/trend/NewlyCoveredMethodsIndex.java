/*
 * Keeps a record of which methods a coverage upload of a partition executed for the first time in
 * their current version. Each record is a single key in one store. The key joins the partition,
 * the zero-padded timestamp, the uniform path, and the region's start and end offsets. A prefix
 * scan on partition and timestamp then finds every method of one upload, for each requested
 * partition.
 */
package com.melnevo.index.testgap.trend;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.melnevo.index.testgap.MethodLocation;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/** The methods that a coverage upload executed for the first time in their current version, per partition. */
public class NewlyCoveredMethodsIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE = "methods";

	/** The separator of the key parts. */
	private static final String SEPARATOR = "\0";

	/** Records that the upload of the partition at the time executed the method for the first time. */
	public void recordNewlyCoveredMethod(String partition, long timestamp, MethodLocation method)
			throws StorageException {
		// Only the key matters, so the value is a single marker byte. A key for partition "unit",
		// timestamp 42 and region 10–20 of "src/A.java" reads as unit, 0000000000000000042,
		// src/A.java, 10 and 20, joined by the separator. Padding to 19 digits gives every
		// non-negative long the same width, so keys sort by time.
		openStore(STORE).put(StringUtils.stringToBytes(String.join(SEPARATOR, partition,
				String.format("%019d", timestamp), method.getUniformPath(),
				String.valueOf(method.getRegion().getStart()), String.valueOf(method.getRegion().getEnd()))),
				new byte[] { 1 });
	}

	/** Returns the methods that the uploads of the partitions at the time executed for the first time. */
	public Set<MethodLocation> getNewlyCoveredMethods(long timestamp, List<String> partitions) throws StorageException {
		// A set removes methods that several of the partitions recorded at the same time.
		Set<MethodLocation> methods = new HashSet<>();
		for (String partition : partitions) {
			// The prefix ends with the separator after the padded timestamp, so only records of
			// exactly this partition and time match.
			openStore(STORE).scan(StringUtils.stringToBytes(
					partition + SEPARATOR + String.format("%019d", timestamp) + SEPARATOR), (key, value) -> {
						// The parts follow the write order: partition, timestamp, path, start and
						// end. The last three rebuild the method location.
						String[] parts = StringUtils.bytesToString(key).split(SEPARATOR);
						methods.add(new MethodLocation(parts[2],
								new OffsetBasedRegion(Integer.parseInt(parts[3]), Integer.parseInt(parts[4]))));
					});
		}
		return methods;
	}
}
