/*
 * Answers a GET request for the tests that execute one method, where the method is given as a file
 * (the query target) plus a start and end character offset. `process` checks read permission,
 * validates both offsets and builds a `MethodLocation`. It then shifts the requested history point
 * 100 ms later and hands both to `getAllCoveringTestsForMethodGrouped`. That method opens the
 * `TestsToMethodsMapIndex` at that point and regroups its flat `PartitionAndTest` list into a
 * `PartitionedTestList`, which is serialized as the response.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the tests executing a given method, grouped by partition
 */
@ASolmeRioService(id = TestwiseCoverageService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the tests executing a given method. "
		+ "This may return null if no test coverage is available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "PartitionedTestList", description = "Returns a map from partitions to test uniform paths")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving "
				+ "the time (in milliseconds since 1970) for which the data should be provided. This can "
				+ "optionally be prefixed by the name of the branch, followed by a colon."),

		@ASolmeRioServiceParameterDoc(name = TestwiseCoverageService.START_OFFSET_PARAMETER_NAME, description = "The character-based offset in file on "
				+ "which the method starts (at the specified time).", required = true),
		@ASolmeRioServiceParameterDoc(name = TestwiseCoverageService.END_OFFSET_PARAMETER_NAME, description = "The character-based offset in file on which "
				+ "the method ends (at the specified time).", required = true), })
public class TestwiseCoverageService extends AnalysisAwareQueryBasedCachingService {

	/** Service name. */
	public static final String SERVICE_NAME = "testwise-coverage";

	/** Name of the start offset parameter. */
	static final String START_OFFSET_PARAMETER_NAME = "startOffset";

	/** Name of the end offset parameter. */
	static final String END_OFFSET_PARAMETER_NAME = "endOffset";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check runs before any parameter is read, so a caller without read access
		// is rejected even when the request is also malformed.
		getPermissions().checkReadCurrentProject();
		// -1 is the fallback when the parameter is absent, so an absent offset and an explicit
		// value of -1 are both treated as missing.
		int startOffset = query.getIntParameter(START_OFFSET_PARAMETER_NAME, -1);
		int endOffset = query.getIntParameter(END_OFFSET_PARAMETER_NAME, -1);

		// Only the value -1 counts as missing here; the check requires both offsets, and if either
		// one is missing the request is rejected.
		if (startOffset == -1 || endOffset == -1) {
			throw new BadRequestException(START_OFFSET_PARAMETER_NAME + " and " + END_OFFSET_PARAMETER_NAME + " must be set!");
		}

		UniformPath uniformPath = query.getTargetAsUniformPath();
		// The offsets are passed as given, together with the target file, to identify the method
		// in the index.
		MethodLocation methodLocation = new MethodLocation(uniformPath, new OffsetBasedRegion(startOffset, endOffset));
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// The branch is kept and only the timestamp moves, so a request for time 5000 on a branch
		// reads the index as of 5100 on that same branch.
		HistoryAccessOption historyAccessOptionPlus100ms = historyAccessOption
				.cloneWithNewTimestamp(historyAccessOption.getBranchName(), historyAccessOption.getTimestamp() + 100L);
		PartitionedTestList coveringTestsForMethod = getAllCoveringTestsForMethodGrouped(methodLocation,
				historyAccessOptionPlus100ms);
		// When the index has no coverage data, `coveringTestsForMethod` is null and that null is
		// handed on unchanged for serialization.
		return serializeObjectToHttp(coveringTestsForMethod, query);
	}

	/**
	 * Get the tests that cover a certain method grouped by partition
	 *
	 * Returns null if no test coverage data can be found for the method.
	 */
	private PartitionedTestList getAllCoveringTestsForMethodGrouped(MethodLocation method,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The index is opened at the history point chosen by the caller, which in `process` is the
		// shifted one.
		TestsToMethodsMapIndex coverageIndex = openProjectIndex(TestsToMethodsMapIndex.class, historyAccessOption);
		List<PartitionAndTest> tests = coverageIndex.getTestsCoveringMethod(method);
		// A null from the index means no coverage data is known, so it stays distinct from an
		// empty list, which yields an empty map.
		if (tests == null) {
			return null;
		}

		PartitionedTestList testPathsByPartition = new PartitionedTestList();
		for (PartitionAndTest test : tests) {
			// `computeIfAbsent` creates a partition's list on its first test, so
			// [(p1,a),(p2,b),(p1,c)] becomes {p1:[a,c], p2:[b]}. Each list keeps the index order,
			// and duplicates are kept. Partition order follows `HashMap` and is not defined.
			testPathsByPartition
					.computeIfAbsent(test.getPartition(), partition -> new ArrayList<>())
					.add(test.getUniformPath());
		}

		return testPathsByPartition;
	}

	/** Map from partition names to the uniform paths of the tests in that partition. */
	static class PartitionedTestList extends HashMap<String, List<String>> {
	}

}
