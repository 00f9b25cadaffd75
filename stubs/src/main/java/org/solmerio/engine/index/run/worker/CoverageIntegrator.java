// Stand-in for the analysis engine's integration of uploaded coverage: maps the covered lines of each file to the
// methods that the method finder recorded at the upload's commit and records their execution for the test gap model;
// it keeps the file's line coverage per partition and derives the coverage of the Simulink model elements traced to
// the file (SimulinkCoverageDeriver).
package org.solmerio.engine.index.run.worker;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

/** Records the methods executed by uploaded line coverage. */
public class CoverageIntegrator {

	/**
	 * Records for the partition that each method of the file with a covered line was executed at the commit, in the
	 * version the commit holds (newly if that version was not executed before), and that the file got coverage. Returns the number of executed methods.
	 */
	public static int integrate(SchemaAwareStorageSystem storage, CommitDescriptor commit, String partition,
			ExternalAnalysisImportInfoLineCoverage info) throws StorageException {
		List<MethodInfo> methods = storage.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()))
				.getMethods(info.getUniformPath());
		MethodLastTestedIndex executions = storage.openProjectIndex(MethodLastTestedIndex.class, null);
		NewlyCoveredMethodsIndex newlyCovered = storage.openProjectIndex(NewlyCoveredMethodsIndex.class, null);
		int executed = 0;
		for (MethodInfo method : methods) {
			for (int line = method.getStartLine(); line <= method.getEndLine(); line++) {
				ELineCoverage coverage = info.getCoverage().getLines().get(line);
				if (coverage != null && coverage != ELineCoverage.NOT_COVERED) {
					if (executions.getExecutionTimestamps(partition, info.getUniformPath(), method.getContentHash())
							.isEmpty()) {
						newlyCovered.recordNewlyCoveredMethod(partition, commit.getTimestamp(),
								new MethodLocation(info.getUniformPath(), method.getRegion()));
					}
					executions.recordExecution(partition, info.getUniformPath(), method.getContentHash(),
							commit.getTimestamp());
					executed++;
					break;
				}
			}
		}
		storage.openProjectIndex(LineCoverageIndex.class, HistoryAccessOption.readHeadWriteTimestamp(
				commit.getBranchName(), commit.getTimestamp())).addCoverage(partition, info.getUniformPath(), info.getCoverage());
		storage.openProjectIndex(ExternalAnalysisPartitionIndex.class, null).addCoveragePartition(partition);
		SimulinkCoverageDeriver.deriveCoverage(storage, commit, info.getUniformPath());
		storage.openProjectIndex(TestCoverageDeltaIndex.class, null).recordCoverage(partition, info.getUniformPath(),
				commit.getTimestamp());
		return executed;
	}
}
