// Stand-in for the analysis engine's integration of uploaded testwise coverage: it records each test of the report
// (details, execution and the methods it covered, found by the method finder's methods at the upload's commit) for
// the test impact analysis and the test history, and hands the union of the tests' line coverage to the coverage
// integration of the test gap model.
package org.solmerio.engine.index.run.worker;

import com.melnevo.index.report.TestwiseCoverageReportParser;
import com.melnevo.index.report.TestwiseCoverageReportParser.TestCoverage;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.TestDetailsIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex.CoveredMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndTest;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Records the tests of a testwise coverage report. */
public class TestwiseCoverageIntegrator {

	/** Records the tests of the report in the partition at the commit; returns the number of tests. */
	public static int integrate(SchemaAwareStorageSystem storage, CommitDescriptor commit, String partition,
			String report) throws ReportParserException, StorageException {
		TestwiseCoverageReportParser parser = new TestwiseCoverageReportParser();
		List<TestCoverage> tests = parser.parseTests(report);
		HistoryAccessOption readOption = HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		HistoryAccessOption writeOption = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		MethodInfoIndex methodIndex = storage.openProjectIndex(MethodInfoIndex.class, readOption);
		TestDetailsIndex previousDetails = storage.openProjectIndex(TestDetailsIndex.class, readOption);
		TestExecutionIndex previousExecutions = storage.openProjectIndex(TestExecutionIndex.class, readOption);
		for (TestCoverage test : tests) {
			String path = TestUniformPathUtils.convertToTestUniformPathString(test.uniformPath);
			TestDetails previous = previousDetails.getTestDetails(Set.of(partition), List.of(UniformPath.valueOf(path)))
					.get(0);
			long lastChanged = commit.getTimestamp();
			if (previous != null && Objects.equals(previous.getContent(), test.content)) {
				lastChanged = previous.getLastChangedTimestamp();
			}
			storage.openProjectIndex(TestDetailsIndex.class, writeOption).setTestDetails(partition,
					new TestDetails(path, test.sourcePath, test.content, lastChanged));
			TestExecutionWithPartition previousExecution = previousExecutions.getTestExecution(partition,
					UniformPath.valueOf(path));
			List<CommitDescriptor> predecessors = new ArrayList<>();
			if (previousExecution != null && !previousExecution.getCommit().equals(commit)) {
				predecessors.add(previousExecution.getCommit());
			}
			storage.openProjectIndex(TestExecutionIndex.class, writeOption).setTestExecution(
					new TestExecutionWithPartition(new TestExecution(path, test.durationSeconds, test.result, test.message),
							partition, commit, predecessors, false));
			storage.openProjectIndex(TestsToMethodsMapIndex.class, writeOption).setCoverage(
					new PartitionAndTest(partition, path), new TestsToMethodsMapIndex.TestCoverage(commit.getTimestamp(),
							findCoveredMethods(methodIndex, test.coveredLines)));
		}
		for (ExternalAnalysisImportInfo<?> info : parser.parseReport(report).getInfos()) {
			CoverageIntegrator.integrate(storage, commit, partition, (ExternalAnalysisImportInfoLineCoverage) info);
		}
		return tests.size();
	}

	/** Returns the methods with a covered line. */
	private static List<CoveredMethod> findCoveredMethods(MethodInfoIndex methodIndex,
			Map<String, TreeSet<Integer>> coveredLines) throws StorageException {
		List<CoveredMethod> methods = new ArrayList<>();
		for (Map.Entry<String, TreeSet<Integer>> file : coveredLines.entrySet()) {
			for (MethodInfo method : methodIndex.getMethods(file.getKey())) {
				Integer line = file.getValue().ceiling(method.getStartLine());
				if (line != null && line <= method.getEndLine()) {
					methods.add(new CoveredMethod(file.getKey(), method.getName()));
				}
			}
		}
		return methods;
	}
}
