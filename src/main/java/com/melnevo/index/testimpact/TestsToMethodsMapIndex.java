package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The methods that each test of a partition covered in its last testwise coverage upload, historized by the upload
 * commits. A covered method is named by its file and name, so reads resolve it to its location at their read time.
 */
public class TestsToMethodsMapIndex extends IndexBase implements IProjectIndex {

	/** The name of the store. */
	private static final String STORE = "tests";

	/** The separator of the key parts (the historized store keeps \0 for itself). */
	private static final String SEPARATOR = "\u0001";

	/** Stores the coverage of the test in the partition. */
	public void setCoverage(PartitionAndTest test, TestCoverage coverage) throws StorageException {
		openStore(STORE).put(createKey(test), serializeValue(coverage));
	}

	/** Returns the coverage of the test in the partition, or null. */
	public TestCoverage getCoverage(PartitionAndTest test) throws StorageException {
		byte[] value = openStore(STORE).get(createKey(test));
		if (value == null) {
			return null;
		}
		return deserializeValue(value, TestCoverage.class);
	}

	/** Returns the tests with coverage of the partitions. */
	public List<PartitionAndTest> getAllTests(Set<String> partitions) throws StorageException {
		List<PartitionAndTest> tests = new ArrayList<>();
		for (PartitionAndTest test : getAllTests()) {
			if (partitions.contains(test.getPartition())) {
				tests.add(test);
			}
		}
		return tests;
	}

	/** Returns all tests with coverage. */
	public List<PartitionAndTest> getAllTests() throws StorageException {
		List<PartitionAndTest> tests = new ArrayList<>();
		openStore(STORE).scan(new byte[0], (key, value) -> {
			String[] parts = StringUtils.bytesToString(key).split(SEPARATOR, 2);
			tests.add(new PartitionAndTest(parts[0], parts[1]));
		});
		return tests;
	}

	/** Returns the partitions with testwise coverage, in natural order. */
	public Set<String> getPartitions() throws StorageException {
		Set<String> partitions = new TreeSet<>();
		for (PartitionAndTest test : getAllTests()) {
			partitions.add(test.getPartition());
		}
		return partitions;
	}

	/**
	 * Returns the ids (see {@link #parseMethodId(String)}) of the methods that each test covers, at their locations as
	 * of the read time; the n-th set belongs to the n-th test. Methods that no longer exist are left out.
	 */
	public List<Set<String>> getMethodsCoveredBy(List<PartitionAndTest> tests) throws StorageException {
		MethodResolver resolver = new MethodResolver();
		List<Set<String>> result = new ArrayList<>();
		for (PartitionAndTest test : tests) {
			Set<String> methods = new LinkedHashSet<>();
			TestCoverage coverage = getCoverage(test);
			if (coverage != null) {
				for (CoveredMethod method : coverage.methods) {
					MethodLocation location = resolver.resolve(method);
					if (location != null) {
						methods.add(location.getRegion().getStart() + ":" + location.getRegion().getEnd() + ":"
								+ location.getUniformPath());
					}
				}
			}
			result.add(methods);
		}
		return result;
	}

	/** Returns the method location of an id that {@link #getMethodsCoveredBy(List)} returned. */
	public static MethodLocation parseMethodId(String methodId) {
		String[] parts = methodId.split(":", 3);
		return new MethodLocation(parts[2],
				new OffsetBasedRegion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
	}

	/**
	 * Returns the tests whose coverage includes the method at the location (as of the read time), or null if no test
	 * has coverage at all.
	 */
	public List<PartitionAndTest> getTestsCoveringMethod(MethodLocation method) throws StorageException {
		List<PartitionAndTest> tests = getAllTests();
		if (tests.isEmpty()) {
			return null;
		}
		MethodResolver resolver = new MethodResolver();
		List<PartitionAndTest> result = new ArrayList<>();
		for (PartitionAndTest test : tests) {
			for (CoveredMethod covered : getCoverage(test).methods) {
				if (covered.uniformPath.equals(method.getUniformPath()) && method.equals(resolver.resolve(covered))) {
					result.add(test);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the names and locations of the methods that a test covered, or null if no test has coverage at all.
	 */
	public PairList<String, MethodLocation> getAllMethodsWithTestwiseCoverage(List<AssociatedMethodInfo> methods)
			throws StorageException {
		List<PartitionAndTest> tests = getAllTests();
		if (tests.isEmpty()) {
			return null;
		}
		Set<String> covered = new HashSet<>();
		for (PartitionAndTest test : tests) {
			for (CoveredMethod method : getCoverage(test).methods) {
				covered.add(method.uniformPath + SEPARATOR + method.name);
			}
		}
		PairList<String, MethodLocation> result = new PairList<>();
		for (AssociatedMethodInfo method : methods) {
			if (covered.contains(method.getUniformPath() + SEPARATOR + method.getMethodInfo().getName())) {
				result.add(method.getMethodInfo().getName(),
						new MethodLocation(method.getUniformPath(), method.getMethodInfo().getRegion()));
			}
		}
		return result;
	}

	/** Resolves covered methods to their locations at the read time, reading each file's methods once. */
	private class MethodResolver {

		/** The methods by file. */
		private final Map<String, List<MethodInfo>> methodsByPath = new HashMap<>();

		/** The index of the methods. */
		private final MethodInfoIndex methodIndex;

		/** Constructor. */
		private MethodResolver() throws StorageException {
			methodIndex = storageSystem.openProjectIndex(MethodInfoIndex.class, historyOption);
		}

		/** Returns the location of the method of the file with the name, or null. */
		private MethodLocation resolve(CoveredMethod method) throws StorageException {
			if (!methodsByPath.containsKey(method.uniformPath)) {
				methodsByPath.put(method.uniformPath, methodIndex.getMethods(method.uniformPath));
			}
			for (MethodInfo info : methodsByPath.get(method.uniformPath)) {
				if (info.getName().equals(method.name)) {
					return new MethodLocation(method.uniformPath, info.getRegion());
				}
			}
			return null;
		}
	}

	/** Returns the key of a test. */
	private static byte[] createKey(PartitionAndTest test) {
		return StringUtils.stringToBytes(test.getPartition() + SEPARATOR + test.getUniformPath());
	}

	/** The coverage of a test: the time of its upload and the methods it covered. */
	public static class TestCoverage {

		/** The time of the upload. */
		@JsonProperty("timestamp")
		public final long timestamp;

		/** The covered methods. */
		@JsonProperty("methods")
		public final List<CoveredMethod> methods;

		/** Constructor. */
		@JsonCreator
		public TestCoverage(@JsonProperty("timestamp") long timestamp,
				@JsonProperty("methods") List<CoveredMethod> methods) {
			this.timestamp = timestamp;
			this.methods = methods;
		}
	}

	/** A covered method: its file and name. */
	public static class CoveredMethod {

		/** The uniform path of the file. */
		@JsonProperty("uniformPath")
		public final String uniformPath;

		/** The name of the method. */
		@JsonProperty("name")
		public final String name;

		/** Constructor. */
		@JsonCreator
		public CoveredMethod(@JsonProperty("uniformPath") String uniformPath, @JsonProperty("name") String name) {
			this.uniformPath = uniformPath;
			this.name = name;
		}
	}
}
