package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the test execution history for a single test.
 */
@ASolmeRioService(id = "test-history", scopes = {
		ESolmeRioServiceScope.PROJECT }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TestHistoryService.PARTITION_PARAMETER_NAME, description = TestHistoryService.PARTITION_PARAMETER_DESCRIPTION, //
				required = true),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class TestHistoryService extends SolmeRioServiceBase {

	/** Partition */
	public static final String PARTITION_PARAMETER_NAME = "partition";

	/** Partition description */
	public static final String PARTITION_PARAMETER_DESCRIPTION = "This parameter Must be set to the partition in which the test was uploaded.";

	/** The maximum number of entries to return */
	private final static int MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN = 20;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		UniformPath uniformPath = query.getTargetAsUniformPath();

		CommitDescriptor commit = parseCommit(query.getStringParameter("t"));
		String partition = query.getStringParameter(PARTITION_PARAMETER_NAME);
		List<TestExecutionWithPartition> result = new ArrayList<>();

		// Commits are polled in reverse natural order of CommitDescriptor, greatest first. A commit listed as
		// predecessor by several executions is queued once per listing, and each copy opens the
		// index again.
		PriorityQueue<CommitDescriptor> commitsForTest = new PriorityQueue<>(Comparator.reverseOrder());
		commitsForTest.add(commit);

		// we collect the history of the test execution manually, backwards in time,
		// starting from
		// the current commit upwards as the predecessorCommits list is developing
		while (!commitsForTest.isEmpty() && result.size() < MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN) {
			CommitDescriptor currentCommit = commitsForTest.poll();
			TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
					HistoryAccessOption.readTimestamp(currentCommit.getBranchName(), currentCommit.getTimestamp()));
			TestExecutionWithPartition testExecutionInfo = testExecutionIndex.getTestExecution(partition, uniformPath);

			// A commit without an execution contributes no predecessors, so the walk ends along
			// that path.
			if (testExecutionInfo == null) {
				continue;
			}

			// Predecessors are queued even for artificial merge executions, so the walk passes
			// through merges to the real executions behind them.
			commitsForTest.addAll(testExecutionInfo.getPredecessorCommits());

			// Duplicate detection relies on TestExecutionWithPartition's equals.
			if (!testExecutionInfo.isArtificialMergeTestExecution() && !result.contains(testExecutionInfo)) {
				// we don't add the same test execution multiple times if the current test
				// commit contains
				// the executions from multiple different commits in its predecessor list,
				// and we don't add test executions that were carried over from the
				// predecessors
				// because the tests were not executed with the current commit
				result.add(testExecutionInfo);
			}
		}

		// This also covers the case where the requested commit itself has no execution, since then
		// nothing else is ever queued.
		if (result.isEmpty()) {
			throw new BadRequestException("No test execution found for the given parameters.");
		}

		// The queue order is not the output order; the list is re-sorted into reverse natural
		// commit order, greatest commit first.
		result.sort(Comparator.comparing(TestExecutionWithPartition::getCommit).reversed());

		// endCommit is the commit requested via "t", not necessarily the first entry of the
		// history.
		TestHistoryWrapper responseWrapper = new TestHistoryWrapper(result, commit);

		return serializeObjectToHttp(responseWrapper, query);
	}

	// The @JsonProperty names below are the JSON keys of the exported TypeScript type, so renaming
	// one changes what clients receive.
	@ExportToTypeScript
	private static class TestHistoryWrapper {

		/**
		 * Holds one count per execution result over the returned history.
		 */
		@JsonProperty("testResultSummary")
		private final CounterSet<ETestExecutionResult> testResultSummary = new CounterSet<>();

		/** List of {@link ETestExecutionResult} along with the commit descriptor. */
		@JsonProperty("testHistory")
		private final List<TestExecutionWithPartition> testHistory;

		/** End commit descriptor for the {@link TestHistoryService}. */
		@JsonProperty("endCommit")
		private final CommitDescriptor endCommit;

		/** Mapping from {@link ETestExecutionResult} to the UI colors */
		@JsonProperty("resultToColorMap")
		private final Map<ETestExecutionResult, String> resultToColorMap = new HashMap<>();

		public TestHistoryWrapper(List<TestExecutionWithPartition> testHistory, CommitDescriptor endCommit) {
			this.testHistory = testHistory;
			this.endCommit = endCommit;
			initializeColorMap();

			// Every result value is first seeded with 0 so each appears in the summary. For
			// example, 3 passes and 1 failure give PASSED 3, FAILURE 1 and 0 for the rest.
			testResultSummary.incAll(Arrays.asList(ETestExecutionResult.values()), 0);
			for (TestExecutionWithPartition testExecution : testHistory) {
				testResultSummary.inc(testExecution.getTestExecution().getResult());
			}
		}

		/**
		 * IGNORED and SKIPPED share yellow, and ERROR and FAILURE share red. An enum value not
		 * listed here gets no entry.
		 */
		private void initializeColorMap() {
			resultToColorMap.put(ETestExecutionResult.PASSED, "green");
			resultToColorMap.put(ETestExecutionResult.IGNORED, "yellow");
			resultToColorMap.put(ETestExecutionResult.SKIPPED, "yellow");
			resultToColorMap.put(ETestExecutionResult.ERROR, "red");
			resultToColorMap.put(ETestExecutionResult.FAILURE, "red");
		}
	}
}
