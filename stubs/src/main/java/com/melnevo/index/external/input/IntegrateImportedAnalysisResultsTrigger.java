// Stand-in for the analysis engine's integration of uploaded external analysis results: it merges the data that
// the committed upload sessions of the job's branch collected into the project's external results, one layer per
// session commit, hands uploaded line coverage to the coverage integration, and records the step in the upload status.
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.run.worker.CoverageIntegrator;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.lib.commons.string.StringUtils;

/** Merges the committed upload sessions of the job's branch that are not merged yet. */
public class IntegrateImportedAnalysisResultsTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		SchemaAwareStorageSystem storage = indexLayer.openProjectStorageSystem(job.getProject());
		ExternalAnalysisImportSessionIndex sessionIndex = storage.openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		CommitLayeringBranchingLayer results = new CommitLayeringBranchingLayer(storage.openStoreChecked(
				ExternalAnalysisResultIndex.RESULTS_STORE, ExternalAnalysisResultIndex.class, storage, true, null));
		for (ExternalAnalysisSessionInfo session : sessionIndex.getSessionInfos()) {
			if (session.isOpen() || !session.isScheduled()
					|| !Objects.equals(session.getCommit().getBranchName(), job.getBranch())
					|| results.getLayer(session.getCommit()) != null) {
				continue;
			}
			List<ExternalAnalysisImportInfos> infos = sessionIndex.getImportInfos(session.getCommit());
			results.putLayer(session.getCommit(), StringUtils.stringToBytes(JsonUtils.serializeToJSON(infos)));
			for (ExternalAnalysisImportInfos upload : infos) {
				for (ExternalAnalysisImportInfo<?> info : upload.getInfos()) {
					if (info instanceof ExternalAnalysisImportInfoLineCoverage coverage) {
						CoverageIntegrator.integrate(storage, session.getCommit(), session.getPartition(), coverage);
					}
				}
			}
			recordStep(storage.openProjectIndex(ExternalAnalysisStatusIndex.class, null), session, infos);
		}
	}

	/** Adds the integration step, with a line per kind of merged data, to the status of the session's commit. */
	private static void recordStep(ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> infos) throws StorageException {
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(session.getCommit());
		if (status == null) {
			status = new ExternalAnalysisStatusInfo(session.getCommit(), true);
			status.addPartition(session.getPartition());
		}
		List<String> messages = new ArrayList<>();
		for (ExternalAnalysisImportInfos upload : infos) {
			for (ExternalAnalysisImportInfo<?> info : upload.getInfos()) {
				messages.add("Merged " + info);
			}
		}
		messages.add("Merged " + infos.size() + " uploads of session " + session.getSessionId() + " into partition "
				+ session.getPartition());
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.INTEGRATED, true);
		step.addMessages(messages);
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}
}
