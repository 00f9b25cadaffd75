// Stand-in for the analysis engine's integration of uploaded external analysis results: it merges the data that
// the committed upload sessions of the job's branch collected into the project's external results, one layer per
// session commit, adds uploaded findings (and the findings of uploaded reports, read by the report parser stand-in)
// to the tracked findings, records the tests of uploaded testwise coverage, resolves the findings an upload
// resolves, merges uploaded metric values into the metric index (non-code ones into the non-code metric index),
// writes the metric schema of a metric schema change, hands uploaded line coverage to the coverage integration,
// records the time of the partition's last update, and records the step in the upload status. Sessions
// are merged in the order of their commits; the commit of an upload that is no code commit is recorded as an external
// analysis commit in the branch's commits and repository log.
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.worker.GitRepositoryAnalyzer;
import org.solmerio.engine.index.run.worker.CoverageIntegrator;
import org.solmerio.engine.index.run.worker.TestwiseCoverageIntegrator;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetrics;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Merges the committed upload sessions of the job's branch, or of all branches, that are not merged yet. */
public class IntegrateImportedAnalysisResultsTrigger extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		SchemaAwareStorageSystem storage = indexLayer.openProjectStorageSystem(job.getProject());
		ExternalAnalysisImportSessionIndex sessionIndex = storage.openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		CommitLayeringBranchingLayer results = new CommitLayeringBranchingLayer(storage.openStoreChecked(
				ExternalAnalysisResultIndex.RESULTS_STORE, ExternalAnalysisResultIndex.class, storage, true, null));
		List<ExternalAnalysisSessionInfo> sessions = sessionIndex.getSessionInfos();
		sessions.sort(Comparator.comparing(ExternalAnalysisSessionInfo::getCommit));
		for (ExternalAnalysisSessionInfo session : sessions) {
			if (session.isOpen() || !session.isScheduled() || (job.getBranch() != null
					&& !Objects.equals(session.getCommit().getBranchName(), job.getBranch()))
					|| results.getLayer(session.getCommit()) != null) {
				continue;
			}
			List<ExternalAnalysisImportInfos> infos = sessionIndex.getImportInfos(session.getCommit());
			HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(session.getCommit().getBranchName(),
					session.getCommit().getTimestamp());
			results.putLayer(session.getCommit(), StringUtils.stringToBytes(JsonUtils.serializeToJSON(infos)));
			List<String> messages = new ArrayList<>();
			boolean success = true;
			for (ExternalAnalysisImportInfos upload : infos) {
				for (ExternalAnalysisImportInfo<?> info : upload.getInfos()) {
					if (info instanceof ExternalAnalysisImportInfoMetrics metrics) {
						int left = metrics.getMetrics().size() - mergeMetrics(storage, option, metrics, false);
						messages.add(left == 0 ? "Merged " + info
								: "Left out " + left + " of " + info + ": not in the metric schema");
					} else {
						messages.add("Merged " + info);
					}
					if (info instanceof ExternalAnalysisImportInfoMetricSchemaChange) {
						GitRepositoryAnalyzer.writeMetricSchema(indexLayer, job.getProject(), storage, option);
					}
					if (info instanceof ExternalAnalysisImportInfoLineCoverage coverage) {
						CoverageIntegrator.integrate(storage, session.getCommit(), session.getPartition(), coverage);
					}
					try {
						if (info instanceof ExternalAnalysisImportInfoReport report
								&& report.getFormat() == EReportFormat.TESTWISE_COVERAGE) {
							messages.add("Recorded " + TestwiseCoverageIntegrator.integrate(storage, session.getCommit(),
									session.getPartition(), report.getReport()) + " tests");
							continue;
						}
						for (ExternalAnalysisImportInfoFindings findings : getFindings(storage, session, info)) {
							mergeFindings(storage, session, findings, messages);
						}
					} catch (ReportParserException e) {
						messages.add("Failed to parse report: " + e.getMessage());
						success = false;
					}
				}
			}
			storage.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, HistoryAccessOption.readHeadWriteTimestamp(
					session.getCommit().getBranchName(), session.getCommit().getTimestamp())).setValue(session.getPartition(),
					session.getCommit().getTimestamp());
			recordUploadCommit(storage, session);
			messages.add("Merged " + infos.size() + " uploads of session " + session.getSessionId()
					+ " into partition " + session.getPartition());
			recordStep(storage.openProjectIndex(ExternalAnalysisStatusIndex.class, null), session, messages, success);
		}
	}

	/**
	 * Records the session's commit, unless it is in the repository log or the branch has no commit before it, as an
	 * external analysis commit: in the log, and in the commits after the latest commit of the branch before it.
	 */
	private static void recordUploadCommit(SchemaAwareStorageSystem storage, ExternalAnalysisSessionInfo session)
			throws StorageException {
		CommitDescriptor commit = session.getCommit();
		RepositoryLogIndex logIndex = storage.openProjectIndex(RepositoryLogIndex.class, null);
		CommitDescriptorIndex commitIndex = storage.openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<ParentedCommitDescriptor> parent = commitIndex
				.getLatestCommitAtOrBefore(commit.cloneWithDecrementedTimestamp());
		if (logIndex.getEntry(commit) != null || parent.isEmpty()) {
			return;
		}
		GitRepositoryAnalyzer.recordCommit(commitIndex, new ParentedCommitDescriptor(commit.getBranchName(),
				commit.getTimestamp(), List.of(parent.get())));
		RepositoryLogEntry entry = new RepositoryLogEntry(commit, "", session.getUser(), session.getMessage(), null);
		entry.setRepositoryIdentifier("external analysis");
		logIndex.addEntry(entry);
	}

	/** Returns the findings of the info: those it holds, or those a report parser reads from its report. */
	private static List<ExternalAnalysisImportInfoFindings> getFindings(SchemaAwareStorageSystem storage,
			ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfo<?> info)
			throws ReportParserException, StorageException {
		List<ExternalAnalysisImportInfoFindings> findings = new ArrayList<>();
		if (info instanceof ExternalAnalysisImportInfoFindings) {
			findings.add((ExternalAnalysisImportInfoFindings) info);
		} else if (info instanceof ExternalAnalysisImportInfoReport) {
			ExternalAnalysisImportInfoReport report = (ExternalAnalysisImportInfoReport) info;
			HistoryAccessOption option = HistoryAccessOption.readTimestamp(session.getCommit().getBranchName(),
					session.getCommit().getTimestamp());
			IReportParser parser = ReportParserFactory.createParser(report.getFormat());
			parser.init(storage.openProjectIndex(TokenElementIndex.class, "content", option), null,
					storage.openProjectIndex(PathLookupIndex.class, option), null, null);
			if (parser instanceof IPathPrefixedReportParser) {
				((IPathPrefixedReportParser) parser).setPathPrefix(Optional.ofNullable(report.getPathPrefix()));
			}
			for (ExternalAnalysisImportInfo<?> parsed : parser.parseReport(report.getReport()).getInfos()) {
				findings.add((ExternalAnalysisImportInfoFindings) parsed);
			}
		}
		return findings;
	}

	/**
	 * Adds the new findings of the file as tracked findings born at the commit and ends the resolved ones there; logs
	 * each to the messages.
	 */
	private static void mergeFindings(SchemaAwareStorageSystem storage, ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportInfoFindings info, List<String> messages) throws StorageException {
		CommitDescriptor commit = session.getCommit();
		HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		TrackedFindingsIndex findingsIndex = storage.openProjectIndex(TrackedFindingsIndex.class, option);
		TrackedFindingsByIdIndex byIdIndex = storage.openProjectIndex(TrackedFindingsByIdIndex.class, option);
		List<TrackedFinding> findings = new ArrayList<>();
		List<TrackedFinding> stored = findingsIndex.getValue(info.getUniformPath());
		if (stored != null) {
			findings.addAll(stored);
		}
		for (TrackedFinding resolved : info.getResolvedFindings()) {
			findings.removeIf(finding -> finding.getId().equals(resolved.getId()));
			resolved.setDeathCommit(commit);
			byIdIndex.setValue(resolved.getId(), resolved);
			messages.add("Resolved finding " + resolved.getId());
		}
		for (DetachedFinding finding : info.getFindings()) {
			TrackedFinding tracked = new TrackedFinding(UUID.randomUUID().toString(), finding, commit);
			tracked.setFindingIndexPartition(session.getPartition());
			findings.add(tracked);
			byIdIndex.setValue(tracked.getId(), tracked);
			messages.add("Added finding " + tracked.getId() + " at " + finding.getLocation().toLocationString() + ": "
					+ finding.getMessage());
		}
		findingsIndex.setFindings(info.getUniformPath(), findings);
		storage.openProjectIndex(FindingsIndex.class, option).setFindings(info.getUniformPath(), findings);
	}

	/**
	 * Sets (or, to remove them, clears where they are still set) the uploaded values of the file's entry in the metric
	 * index of the option, each at the position of the external metric whose partition it is uploaded to, in the
	 * metric's value type; values of metrics not in the schema are left out. The values of a non-code path are its
	 * entry in the non-code metric index, in their upload order, and the path is a child of its folders. Returns the
	 * number of values set or cleared.
	 */
	static int mergeMetrics(SchemaAwareStorageSystem storage, HistoryAccessOption option,
			ExternalAnalysisImportInfoMetrics info, boolean remove) throws StorageException {
		String path = info.getPath();
		if (UniformPathCompatibilityUtil.convert(path).getType() == UniformPath.EType.NON_CODE) {
			MetricDirectoryIndex nonCodeIndex = ResourceServiceUtils.openMetricDirectoryIndex(path, storage, option);
			ContainerIndex containerIndex = storage.openProjectIndex(ContainerIndex.class, option);
			for (String child = path; child.contains("/"); child = child.substring(0, child.lastIndexOf('/'))) {
				String folder = child.substring(0, child.lastIndexOf('/'));
				ContainerInfo container = Objects.requireNonNullElse(containerIndex.getValue(folder),
						new ContainerInfo(folder));
				if (remove) {
					container.removeMatchingChildren(path::equals);
				} else if (child.equals(path)) {
					container.insertOrUpdateChildElementWithHash(child, "");
				} else {
					container.insertOrUpdateChildContainer(child, child);
				}
				containerIndex.setValue(container);
			}
			if (remove) {
				nonCodeIndex.removeValue(path);
			} else {
				nonCodeIndex.setValue(new MetricDirectoryEntry(path, info.getMetrics().values().toArray()));
			}
			return info.getMetrics().size();
		}
		MetricSchemaIndex schemaIndex = storage.openProjectIndex(MetricSchemaIndex.class,
				MetricSchemaIndex.METRIC_SCHEMA_NAME, null);
		List<IMetricSource> sources = schemaIndex.getMetricSources();
		MetricDirectoryIndex metricIndex = storage.openProjectIndex(MetricDirectoryIndex.class, option);
		MetricDirectoryEntry stored = metricIndex.getValue(path);
		Object[] values = new Object[sources.size()];
		if (stored != null) {
			System.arraycopy(stored.getValues(), 0, values, 0, Math.min(values.length, stored.getValues().length));
		}
		int merged = 0;
		for (int i = 0; i < sources.size(); i++) {
			if (sources.get(i) instanceof IndexMetricSource source
					&& info.getMetrics().containsKey(source.getMetricPartition())) {
				Object value = info.getMetrics().get(source.getMetricPartition());
				if (value instanceof Number number) {
					value = schemaIndex.getSchema(true).getEntry(i).getValueType() == EMetricValueType.TIMESTAMP
							? (Object) number.longValue() : (Object) number.doubleValue();
				}
				if (!remove) {
					values[i] = value;
				} else if (Objects.equals(values[i], value)) {
					values[i] = null;
				}
				merged++;
			}
		}
		if (merged > 0) {
			metricIndex.setValue(new MetricDirectoryEntry(path, values));
		}
		return merged;
	}

	/** Adds the integration step, successful or not, with the messages to the status of the session's commit. */
	private static void recordStep(ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisSessionInfo session,
			List<String> messages, boolean success) throws StorageException {
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(session.getCommit());
		if (status == null) {
			status = new ExternalAnalysisStatusInfo(session.getCommit(), true);
			status.addPartition(session.getPartition());
		}
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.INTEGRATED, success);
		step.addMessages(messages);
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}
}
