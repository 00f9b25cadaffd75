/*
 * Keeps the most recently stored test execution per partition and test uniform path, as JSON in
 * one project store. setTestExecution writes under a key built from the execution's partition and
 * uniform path. The getters rebuild the same key from their arguments, so both sides must render
 * the path identically for lookups to hit.
 */
package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The latest execution of each test per partition, historized by the commits of the uploads. */
public class TestExecutionIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE = "executions";

	/** Returns the latest execution of the test in the partition, or null. */
	public TestExecutionWithPartition getTestExecution(String partition, UniformPath uniformPath)
			throws StorageException {
		// Looking up a test that was never stored, or was stored only in another partition, finds
		// no value and returns null.
		byte[] value = openStore(STORE).get(createKey(partition, uniformPath.toString()));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, TestExecutionWithPartition.class);
	}

	/**
	 * Returns the latest execution of each test in the partition; the n-th entry belongs to the n-th test and is null
	 * for a test without execution.
	 */
	public List<TestExecutionWithPartition> getTestExecutionsForUniformPaths(String partition,
			List<UniformPath> uniformPaths) throws StorageException {
		List<TestExecutionWithPartition> executions = new ArrayList<>();
		for (UniformPath uniformPath : uniformPaths) {
			// Does one store lookup per path; the result has the same size and order as the input,
			// with nulls kept.
			executions.add(getTestExecution(partition, uniformPath));
		}
		return executions;
	}

	/** Stores the execution as the latest of its test in its partition. */
	public void setTestExecution(TestExecutionWithPartition execution) throws StorageException {
		// A later call for the same partition and test replaces the stored execution, whatever
		// time it carries.
		openStore(STORE).put(createKey(execution.getPartition(), execution.getTestExecution().getUniformPath()),
				serializeValue(execution));
	}

	/** Returns the key of a test in a partition. */
	private static byte[] createKey(String partition, String uniformPath) {
		// Joins with a slash, e.g. partition "unit" and path "src/FooTest" give
		// "unit/src/FooTest".
		return StringUtils.stringToBytes(partition + "/" + uniformPath);
	}
}
