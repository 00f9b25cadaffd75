/*
 * Works off the pending-upload list as a project trigger: uploads are grouped by commit and
 * applied oldest first, each against the project as it was at that commit. Each added or changed
 * architecture is parsed, checked against the type dependencies read at the commit, and stored as
 * content and assessment, with findings written to the tracked-findings, findings-by-id and
 * findings indexes. Deleted architectures lose their content, assessment and findings. Afterwards
 * the commit's paths leave the pending list. assessArchitecturesAtCommit reuses assess to refresh
 * stored assessments when new code is analyzed.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.PendingUpload;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.trigger.ProjectTriggerBase;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.DependencyAssessment;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.PolicyAssessment;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Applies the pending architecture uploads of the job's project, oldest upload commit first: at each upload commit,
 * the architectures added or changed are assessed against the type dependencies of the code at that time and stored
 * with their assessments and the findings their finding creation asks for; the deleted ones are removed with their
 * findings. Then the uploads are no longer pending.
 */
public class ExternalArchitectureUploadChangeRetriever extends ProjectTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		CommitResolvingStorageSystem storage = indexLayer.openProjectStorageSystem(job.getProject());
		ArchitectureUploadAnalysisStateIndex stateIndex = storage
				.openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		// Commits are ordered by timestamp so older uploads are written first. The string form
		// breaks ties, so two commits with equal timestamps on different branches stay separate
		// keys.
		Map<CommitDescriptor, List<String>> pathsByCommit = new TreeMap<>(Comparator
				.comparingLong(CommitDescriptor::getTimestamp).thenComparing(CommitDescriptor::toString));
		// Several paths uploaded in the same commit end up in one list, so each upload is read and
		// applied once.
		for (Map.Entry<String, PendingUpload> entry : stateIndex.getPendingUploads().entrySet()) {
			pathsByCommit.computeIfAbsent(entry.getValue().getCommit(), commit -> new ArrayList<>())
					.add(entry.getKey());
		}
		for (Map.Entry<CommitDescriptor, List<String>> entry : pathsByCommit.entrySet()) {
			CommitDescriptor commit = entry.getKey();
			// The upload itself is read from the upload index as it stood at the commit's
			// timestamp on its branch.
			ArchitectureUploadInfo upload = storage.openProjectIndex(ExternalArchitectureUploadIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())).getCommitInfo();
			// If no upload is found at that commit, nothing is applied, but the paths are still
			// removed below.
			if (upload != null) {
				applyUpload(storage, commit, upload);
			}
			// Removal happens after the commit is applied, even when assessments failed and were
			// only logged, so a failing architecture is not retried.
			for (String path : entry.getValue()) {
				stateIndex.removeValue(path);
			}
		}
	}

	/** Stores the architectures of the upload with their assessments at the commit, and removes the deleted ones. */
	private void applyUpload(CommitResolvingStorageSystem storage, CommitDescriptor commit,
			ArchitectureUploadInfo upload) throws StorageException {
		// Writes target the commit's timestamp, while the reads for the assessment see the project
		// at the commit itself.
		HistoryAccessOption writeOption = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		HistoryAccessOption readOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		ArchitectureAssessmentIndex assessmentIndex = storage.openProjectIndex(ArchitectureAssessmentIndex.class,
				writeOption);
		// The architecture text is kept in the "content" token element index, where
		// assessArchitecturesAtCommit later reads it again.
		TokenElementIndex contentIndex = storage.openProjectIndex(TokenElementIndex.class, "content", writeOption);
		for (int i = 0; i < upload.getUniformPaths().size(); i++) {
			String path = upload.getUniformPaths().get(i);
			String text = upload.getArchitectures().get(i);
			// A parse or assessment failure logs the error and skips only that path; its previous
			// assessment, content and findings stay. Storage exceptions from any step propagate
			// out of execute.
			try {
				ArchitectureAssessmentInfo assessment = assess(storage, readOption, path, text);
				assessmentIndex.setValue(path, assessment);
				contentIndex.setValue(new TokenElementInfo(path, text));
				createFindings(storage, commit, path, assessment);
			} catch (SolmeRioException e) {
				getLogger().error("Architecture " + path + " could not be assessed: " + e.getMessage(), e);
			}
		}
		for (String path : upload.getDeletedPaths()) {
			assessmentIndex.removeValue(path);
			contentIndex.removeValue(path);
			// A null assessment clears all findings of the path's partition without creating new
			// ones.
			createFindings(storage, commit, path, null);
		}
	}

	/**
	 * Replaces the findings of the architecture (those of its path's finding partition) at the commit: as its finding
	 * creation asks, one in each file of each violation and one in the files of each orphan; none for a deleted one
	 * (null assessment).
	 */
	private static void createFindings(CommitResolvingStorageSystem storage, CommitDescriptor commit, String path,
			ArchitectureAssessmentInfo assessment) throws StorageException {
		// New findings are collected per file before anything is written.
		ListMap<String, DetachedFinding> created = new ListMap<>();
		// Any finding creation other than NONE yields violation findings, one per file of each
		// violation; a violation located in two files gives two findings.
		if (assessment != null && assessment.findingCreation != EFindingCreationType.NONE) {
			for (PolicyAssessment policy : assessment.policies) {
				for (DependencyAssessment violation : policy.violations) {
					violation.files.forEach(file -> created.add(file, new DetachedFinding("Architecture Violations",
							"Architecture", "Dependency from " + violation.source + " to " + violation.target
									+ " violates the architecture " + path, new ElementLocation(file))));
				}
			}
		}
		if (assessment != null && assessment.findingCreation == EFindingCreationType.VIOLATIONS_AND_ORPHANS) {
			ListMap<String, String> typeToFiles = storage.openProjectIndex(TypeIndex.class, HistoryAccessOption
					.readTimestamp(commit.getBranchName(), commit.getTimestamp())).getTypeFileLookupMap();
			for (String orphan : assessment.orphans) {
				// A file-based orphan is its own file. An orphan type gets one finding in each
				// file that defines it, and none if the type index knows no file for it.
				for (String file : assessment.fileBased ? List.of(orphan) : typeToFiles.getCollectionOrEmpty(orphan)) {
					created.add(file, new DetachedFinding("Architecture Orphans", "Architecture", orphan
							+ " belongs to no component of the architecture " + path, new ElementLocation(file)));
				}
			}
		}
		HistoryAccessOption option = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		TrackedFindingsIndex findingsIndex = storage.openProjectIndex(TrackedFindingsIndex.class, option);
		// The files to rewrite are those receiving new findings plus every file that still holds a
		// finding of this architecture's partition, so findings that no longer apply are removed
		// too.
		Set<String> files = new TreeSet<>(created.getKeys());
		findingsIndex.getAllEntries().forEach((file, findings) -> {
			if (findings.stream().anyMatch(finding -> path.equals(finding.getFindingIndexPartition()))) {
				files.add(file);
			}
		});
		for (String file : files) {
			List<TrackedFinding> findings = new ArrayList<>(Objects.requireNonNullElse(findingsIndex.getValue(file),
					List.of()));
			// Findings of other partitions in the file are kept; only this architecture's findings
			// are replaced.
			findings.removeIf(finding -> path.equals(finding.getFindingIndexPartition()));
			for (DetachedFinding finding : created.getCollectionOrEmpty(file)) {
				// Each new finding gets a fresh random id and the commit, and it is tagged with
				// the path as its partition so the next run can find and replace it.
				TrackedFinding tracked = new TrackedFinding(UUID.randomUUID().toString(), finding, commit);
				tracked.setFindingIndexPartition(path);
				findings.add(tracked);
				storage.openProjectIndex(TrackedFindingsByIdIndex.class, option).setValue(tracked.getId(), tracked);
			}
			findingsIndex.setFindings(file, findings);
			// The same list goes to both the tracked findings index and the findings index, so
			// both hold identical entries for the file.
			storage.openProjectIndex(FindingsIndex.class, option).setFindings(file, findings);
		}
	}

	/**
	 * Assesses the project's architectures again at the newly analyzed commit, against its type dependencies; this
	 * also creates the assessment index of a project without architectures.
	 */
	public static void assessArchitecturesAtCommit(CommitResolvingStorageSystem storage, CommitDescriptor commit)
			throws StorageException {
		HistoryAccessOption readOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		// Assessments are written at the commit's timestamp, while the set of architectures is the
		// one stored as of that commit.
		ArchitectureAssessmentIndex assessmentIndex = storage.openProjectIndex(ArchitectureAssessmentIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp()));
		TokenElementIndex contentIndex = storage.openProjectIndex(TokenElementIndex.class, "content", readOption);
		for (String path : storage.openProjectIndex(ArchitectureAssessmentIndex.class, readOption).getAllKeys()) {
			TokenElementInfo architecture = contentIndex.getValue(path);
			// A path that has an assessment but no stored text is skipped.
			if (architecture == null) {
				continue;
			}
			try {
				// Only the assessment is refreshed; findings are left as they were.
				assessmentIndex.setValue(path, assess(storage, readOption, path, architecture.getText()));
			} catch (SolmeRioException e) {
				// Unlike upload handling, a failing architecture here stops the whole refresh with
				// a storage exception.
				throw new StorageException("Architecture " + path + " could not be assessed: " + e.getMessage(), e);
			}
		}
	}

	/** Returns the assessment of the architecture against the type dependencies read. */
	public static ArchitectureAssessmentInfo assess(CommitResolvingStorageSystem storage,
			HistoryAccessOption readOption, String uniformPath, String text) throws SolmeRioException {
		ArchitectureDefinition architecture = ArchitectureDefinitionReader.read(uniformPath, text);
		TypeDependencyIndex typeDependencyIndex = storage.openProjectIndex(TypeDependencyIndex.class, readOption);
		ListMap<String, String> typeToFiles = storage.openProjectIndex(TypeIndex.class, readOption)
				.getTypeFileLookupMap();
		// The architecture's kind picks the scope: file-based architectures are checked against
		// file-to-file dependencies, all others against type-to-type dependencies.
		if (architecture.isFileBased()) {
			new ArchitectureAnnotater(architecture,
					IndexBasedArchitectureAnalysis.buildFileBasedScope(typeDependencyIndex, typeToFiles))
					.annotateArchitectureWithResult();
		} else {
			new ArchitectureAnnotater(architecture, IndexBasedArchitectureAnalysis
					.buildTypeBasedScope(typeDependencyIndex)).annotateArchitectureWithResult();
		}
		// The annotated architecture is converted afterwards, using the same type-to-files map for
		// the component files.
		ArchitectureAssessmentInfo info = ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(architecture,
				ITypeToFileLookup.create(architecture, typeToFiles));
		ArchitectureAssessmentInfoUtils.addArchitectureInformation(info, architecture);
		// The uniform path is set last, because neither conversion step fills it.
		info.uniformPath = uniformPath;
		return info;
	}
}
