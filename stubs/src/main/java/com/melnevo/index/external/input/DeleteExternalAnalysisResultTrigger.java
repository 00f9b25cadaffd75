// Stand-in for the analysis engine's deletion of one external upload: it removes the upload session of the commit
// named by the job's argument with what its integration merged (results layer, findings, metric values, coverage).
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.lib.commons.collections.Pair;

/** Removes the upload of the commit given as argument ("branch:timestamp"). */
public class DeleteExternalAnalysisResultTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		UnresolvedCommitDescriptor commit = UnresolvedCommitDescriptor.valueOf(job.getArgument());
		SchemaAwareStorageSystem storage = indexLayer.openProjectStorageSystem(job.getProject());
		for (ExternalAnalysisSessionInfo session : storage
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null).getSessionInfos()) {
			if (session.getCommit().equals(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()))) {
				deleteUpload(storage, session);
			}
		}
	}

	/**
	 * Removes the upload session with its data and results layer, and takes out what its integration merged: the
	 * findings born at its commit in its partition, the metric values it set (the other merged uploads' values of its
	 * paths are merged again, so each value is the newest one left) and the coverage of its files in its partition
	 * (the partition's other merged uploads of a file are merged again). The removal is written at the
	 * upload's time or now, whichever is later.
	 */
	static void deleteUpload(SchemaAwareStorageSystem storage, ExternalAnalysisSessionInfo session)
			throws StorageException {
		ExternalAnalysisImportSessionIndex sessionIndex = storage.openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		CommitDescriptor commit = session.getCommit();
		List<ExternalAnalysisImportInfos> uploads = sessionIndex.getImportInfos(commit);
		sessionIndex.deleteCommit(commit);
		sessionIndex.deleteSession(session.getSessionId());
		CommitLayeringBranchingLayer results = openResults(storage);
		results.removeLayer(commit);
		HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				Math.max(System.currentTimeMillis(), commit.getTimestamp()));
		TrackedFindingsIndex findingsIndex = storage.openProjectIndex(TrackedFindingsIndex.class, option);
		for (Pair<String, List<TrackedFinding>> entry : findingsIndex.getAllEntries()) {
			List<TrackedFinding> kept = new ArrayList<>();
			for (TrackedFinding finding : entry.getSecond()) {
				if (commit.equals(finding.getBirthCommit())
						&& session.getPartition().equals(finding.getFindingIndexPartition())) {
					storage.openProjectIndex(TrackedFindingsByIdIndex.class, option).removeValue(finding.getId());
				} else {
					kept.add(finding);
				}
			}
			if (kept.size() < entry.getSecond().size()) {
				findingsIndex.setFindings(entry.getFirst(), kept);
				storage.openProjectIndex(FindingsIndex.class, option).setFindings(entry.getFirst(), kept);
			}
		}
		List<ExternalAnalysisImportInfo<?>> merged = getMergedInfos(storage, results, null);
		List<ExternalAnalysisImportInfo<?>> mergedInPartition = getMergedInfos(storage, results, session.getPartition());
		for (ExternalAnalysisImportInfos upload : uploads) {
			for (ExternalAnalysisImportInfo<?> info : upload.getInfos()) {
				if (info instanceof ExternalAnalysisImportInfoMetrics metrics) {
					IntegrateImportedAnalysisResultsTrigger.mergeMetrics(storage, option, metrics, true);
					for (ExternalAnalysisImportInfo<?> other : merged) {
						if (other instanceof ExternalAnalysisImportInfoMetrics otherMetrics
								&& otherMetrics.getPath().equals(metrics.getPath())) {
							IntegrateImportedAnalysisResultsTrigger.mergeMetrics(storage, option, otherMetrics, false);
						}
					}
				}
				if (info instanceof ExternalAnalysisImportInfoLineCoverage coverage) {
					deleteCoverage(storage, option, session, coverage.getUniformPath(), mergedInPartition);
				}
			}
		}
	}

	/**
	 * Removes the file's coverage in the session's partition and the method executions the session recorded, then
	 * merges the coverage of the file of the partition's other merged uploads (their infos given) again.
	 */
	private static void deleteCoverage(SchemaAwareStorageSystem storage, HistoryAccessOption option,
			ExternalAnalysisSessionInfo session, String uniformPath,
			List<ExternalAnalysisImportInfo<?>> mergedInPartition) throws StorageException {
		LineCoverageIndex coverageIndex = storage.openProjectIndex(LineCoverageIndex.class, option);
		coverageIndex.removeCoverage(session.getPartition(), uniformPath);
		storage.openProjectIndex(MethodLastTestedIndex.class, null).removeExecutions(session.getPartition(),
				uniformPath, session.getCommit().getTimestamp());
		for (ExternalAnalysisImportInfo<?> info : mergedInPartition) {
			if (info instanceof ExternalAnalysisImportInfoLineCoverage coverage
					&& coverage.getUniformPath().equals(uniformPath)) {
				coverageIndex.addCoverage(session.getPartition(), uniformPath, coverage.getCoverage());
			}
		}
	}

	/** Returns the infos of the merged uploads of the partition (of all if it is null), in their commits' order. */
	private static List<ExternalAnalysisImportInfo<?>> getMergedInfos(SchemaAwareStorageSystem storage,
			CommitLayeringBranchingLayer results, String partition) throws StorageException {
		ExternalAnalysisImportSessionIndex sessionIndex = storage.openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		List<ExternalAnalysisSessionInfo> sessions = sessionIndex.getSessionInfos();
		sessions.sort(Comparator.comparing(ExternalAnalysisSessionInfo::getCommit));
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		for (ExternalAnalysisSessionInfo session : sessions) {
			if ((partition == null || partition.equals(session.getPartition()))
					&& results.getLayer(session.getCommit()) != null) {
				for (ExternalAnalysisImportInfos upload : sessionIndex.getImportInfos(session.getCommit())) {
					infos.addAll(upload.getInfos());
				}
			}
		}
		return infos;
	}

	/** Opens the external results of the project. */
	static CommitLayeringBranchingLayer openResults(SchemaAwareStorageSystem storage) throws StorageException {
		return new CommitLayeringBranchingLayer(storage.openStoreChecked(ExternalAnalysisResultIndex.RESULTS_STORE,
				ExternalAnalysisResultIndex.class, storage, true, null));
	}
}
