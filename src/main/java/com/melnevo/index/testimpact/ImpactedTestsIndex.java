/*
 * Records, per file and method name, the commit times at which a method was added, changed or
 * removed. It combines these with testwise coverage and test executions to find the tests that
 * must run again. recordMethodChanges writes one key per method change of a commit.
 * getAllImpactedTests reads the coverage, execution and method indexes at this index's history
 * option and builds one TestImpactReason per test. addChanges scans the change store for one
 * method and keeps only changes between the coverage upload and the read time. The change store is
 * opened without history, so that read-time bound is applied by hand.
 */
package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex.CoveredMethod;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex.TestCoverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The tests impacted as of the read time. The analysis records here when each method changed (by file and name); a
 * test is impacted when its last execution failed or was skipped, or when a method it covered changed after the
 * upload of its coverage.
 */
public class ImpactedTestsIndex extends IndexBase implements IProjectIndex {

	/** The name of the store of the method changes, written and read without history (the times are in the keys). */
	private static final String CHANGES_STORE = "method-changes";

	/** The separator of the key parts. */
	private static final String SEPARATOR = "\0";

	/** Records the methods of the file that the commit at the time added, changed or deleted. */
	public void recordMethodChanges(String uniformPath, List<MethodInfo> previousMethods, List<MethodInfo> methods,
			long timestamp) throws StorageException {
		// Names map to hashes, and each current method removes its own name, so the names left
		// afterwards belong to deleted methods.
		Map<String, String> previousHashes = new HashMap<>();
		previousMethods.forEach(method -> previousHashes.put(method.getName(), method.getContentHash()));
		for (MethodInfo method : methods) {
			// A new method finds no previous hash, so remove returns null and equals fails, and it
			// is recorded like a changed one. For example, previous {a:h1, b:h2} and current
			// {a:h1, c:h3} record c as changed and b as deleted.
			if (!method.getContentHash().equals(previousHashes.remove(method.getName()))) {
				openChanges().put(createKey(uniformPath, method.getName(), timestamp), new byte[] { 1 });
			}
		}
		for (String deleted : previousHashes.keySet()) {
			openChanges().put(createKey(uniformPath, deleted, timestamp), new byte[] { 0 });
		}
	}

	/** Returns the impacted tests with their reasons. */
	public Map<PartitionAndTest, TestImpactReason> getAllImpactedTests() throws StorageException {
		TestsToMethodsMapIndex coverageIndex = storageSystem.openProjectIndex(TestsToMethodsMapIndex.class,
				historyOption);
		TestExecutionIndex executionIndex = storageSystem.openProjectIndex(TestExecutionIndex.class, historyOption);
		MethodInfoIndex methodIndex = storageSystem.openProjectIndex(MethodInfoIndex.class, historyOption);
		Map<PartitionAndTest, TestImpactReason> result = new LinkedHashMap<>();
		// Tests come only from the coverage index, so a failed test without coverage is never
		// reported. The LinkedHashMap keeps the scan order of that index.
		for (PartitionAndTest test : coverageIndex.getAllTests()) {
			TestExecutionWithPartition execution = executionIndex.getTestExecution(test.getPartition(),
					UniformPath.valueOf(test.getUniformPath()));
			ETestExecutionResult lastResult = execution == null ? null : execution.getTestExecution().getResult();
			TestImpactReason reason = new TestImpactReason(
					lastResult == ETestExecutionResult.FAILURE || lastResult == ETestExecutionResult.ERROR,
					lastResult == ETestExecutionResult.SKIPPED || lastResult == ETestExecutionResult.IGNORED);
			TestCoverage coverage = coverageIndex.getCoverage(test);
			for (CoveredMethod method : coverage.methods) {
				addChanges(reason, method, coverage.timestamp, methodIndex);
			}
			if (reason.isImpacted()) {
				result.put(test, reason);
			}
		}
		return result;
	}

	/** Adds the changes of the method after the time (up to the read time) to the reason. */
	private void addChanges(TestImpactReason reason, CoveredMethod method, long coverageTimestamp,
			MethodInfoIndex methodIndex) throws StorageException {
		List<Long> timestamps = new ArrayList<>();
		// The trailing separator keeps method foo from matching the keys of foobar in the same
		// file.
		openChanges().scan(StringUtils.stringToBytes(method.uniformPath + SEPARATOR + method.name + SEPARATOR),
				(key, value) -> {
					String text = StringUtils.bytesToString(key);
					long timestamp = Long.parseLong(text.substring(text.lastIndexOf(SEPARATOR) + 1));
					// A change at exactly the coverage time is not counted. With coverage at 100,
					// changes at 100, 150 and 300, and read time 200, only 150 is added.
					if (timestamp > coverageTimestamp && timestamp <= getReadTimestamp()) {
						timestamps.add(timestamp);
					}
				});
		if (timestamps.isEmpty()) {
			return;
		}
		MethodLocation location = null;
		// Without a break, the last method of that name wins. If none exists at the read time,
		// location stays null, which marks the change as a deletion.
		for (MethodInfo info : methodIndex.getMethods(method.uniformPath)) {
			if (info.getName().equals(method.name)) {
				location = new MethodLocation(method.uniformPath, info.getRegion());
			}
		}
		for (long timestamp : timestamps) {
			reason.addChange(timestamp, location);
		}
	}

	/** Returns the read time of the history access option, or the head. */
	private long getReadTimestamp() {
		if (historyOption == null) {
			return HistoryAccessOption.HEAD;
		}
		return historyOption.getReadTimestamp();
	}

	/** Opens the store of the method changes. */
	private org.solmerio.engine.persistence.store.IStore openChanges() throws StorageException {
		return storageSystem.openStore(getIndexName() + "." + CHANGES_STORE, null);
	}

	/** Returns the key of a change of a method of a file at a time. */
	private static byte[] createKey(String uniformPath, String name, long timestamp) {
		return StringUtils.stringToBytes(
				String.join(SEPARATOR, uniformPath, name, String.format("%019d", timestamp)));
	}
}
