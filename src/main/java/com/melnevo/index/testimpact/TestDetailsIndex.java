package com.melnevo.index.testimpact;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The details of the uploaded tests of each partition, historized by the upload commits. */
public class TestDetailsIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE = "details";

	/** The separator of the key parts (the historized store keeps \0 for itself). */
	private static final String SEPARATOR = "\u0001";

	/** Stores the details of the test in the partition. */
	public void setTestDetails(String partition, TestDetails details) throws StorageException {
		openStore(STORE).put(createKey(partition, details.getUniformPath()), serializeValue(details));
	}

	/** Returns the details of all tests of the partition. */
	public List<TestDetails> getAllTestDetails(String partition) throws StorageException {
		List<byte[]> values = new ArrayList<>();
		openStore(STORE).scan(StringUtils.stringToBytes(partition + SEPARATOR), (key, value) -> values.add(value));
		List<TestDetails> result = new ArrayList<>();
		for (byte[] value : values) {
			result.add(deserializeValue(value, TestDetails.class));
		}
		return result;
	}

	/**
	 * Returns the details of each test, from the first of the partitions (in their iteration order) that holds it; the
	 * n-th entry belongs to the n-th test and is null for a test no partition holds.
	 */
	public List<TestDetails> getTestDetails(Set<String> partitions, List<UniformPath> tests) throws StorageException {
		List<TestDetails> result = new ArrayList<>();
		for (UniformPath test : tests) {
			TestDetails details = null;
			for (String partition : partitions) {
				byte[] value = openStore(STORE).get(createKey(partition, test.toString()));
				if (value != null) {
					details = deserializeValue(value, TestDetails.class);
					break;
				}
			}
			result.add(details);
		}
		return result;
	}

	/** Returns the key of a test in a partition. */
	private static byte[] createKey(String partition, String uniformPath) {
		return StringUtils.stringToBytes(partition + SEPARATOR + uniformPath);
	}
}
