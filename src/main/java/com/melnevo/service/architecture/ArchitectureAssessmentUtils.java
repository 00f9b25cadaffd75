/*
 * Static helpers that the architecture services combine into an assessment view: one reads the
 * stored assessment, one parses the architecture file from the content index, two fill in
 * architecture details and per-component finding counts, and one lists architecture uploads still
 * waiting for analysis. They share no state. The add methods change the assessment object in
 * place, so a caller first reads or creates it and then adds to it.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.PendingUpload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ComponentAssessment;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Reads and completes the assessments of a project's architectures for the architecture services. */
public class ArchitectureAssessmentUtils {

	/** The assessment returned where there is none. */
	public static final ArchitectureAssessmentInfo EMPTY_ASSESSMENT = new ArchitectureAssessmentInfo();

	/** Returns the stored assessment of the architecture, or a new empty one. */
	public static ArchitectureAssessmentInfo getAssessmentInfo(String uniformPath,
			ArchitectureAssessmentIndex assessmentIndex) throws StorageException {
		ArchitectureAssessmentInfo info = assessmentIndex.getValue(uniformPath);
		// A missing entry yields a new object rather than null or the shared empty one, so the
		// caller can fill it in.
		if (info == null) {
			return new ArchitectureAssessmentInfo();
		}
		return info;
	}

	/** Returns the architecture stored at the uniform path of the content, or null if there is none or it is invalid. */
	public static ArchitectureDefinition getArchitectureDefinition(String uniformPath, TokenElementIndex contentIndex)
			throws StorageException {
		TokenElementInfo element = contentIndex.getValue(uniformPath);
		if (element == null) {
			return null;
		}
		try {
			return ArchitectureDefinitionReader.read(uniformPath, element.getText());
		} catch (SolmeRioException e) {
			return null;
		}
	}

	/** Adds the name, kind, finding creation and creation info of the architecture to the assessment. */
	public static void addInformationToAssessment(ArchitectureAssessmentInfo assessment,
			ArchitectureDefinition architecture) {
		ArchitectureAssessmentInfoUtils.addArchitectureInformation(assessment, architecture);
	}

	/** Sets the number of findings in the files of each component of the assessment. */
	public static void addFindingInformationToAssessment(ArchitectureAssessmentInfo assessment,
			ArchitectureDefinition architecture, PairList<String, List<TrackedFinding>> findingsByPath) {
		Map<String, Integer> findingCounts = new HashMap<>();
		for (Pair<String, List<TrackedFinding>> entry : findingsByPath) {
			// Counts are summed per path, so a path listed twice with 2 and 1 findings counts 3; a
			// component with files a and b where only a has findings then gets 3.
			findingCounts.merge(entry.getFirst(), entry.getSecond().size(), Integer::sum);
		}
		for (ComponentAssessment component : assessment.components) {
			// Files without an entry count 0, and the component's earlier count is overwritten,
			// not added to.
			component.findingCount = component.files.stream().mapToInt(file -> findingCounts.getOrDefault(file, 0))
					.sum();
		}
	}

	/** Returns the architecture uploads not analyzed yet, on the branch read, by uniform path. */
	public static Map<String, EArchitectureUploadType> getUploadsInProgress(CommitResolvingStorageSystem storage,
			HistoryAccessOption historyOption) throws StorageException {
		// A tree map, so the result is ordered by uniform path.
		Map<String, EArchitectureUploadType> uploads = new TreeMap<>();
		for (Map.Entry<String, PendingUpload> entry : storage
				.openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null).getPendingUploads().entrySet()) {
			String branch = entry.getValue().getCommit().getBranchName();
			// A history option without a branch name keeps the uploads of all branches; otherwise
			// only uploads whose commit is on exactly that branch are kept.
			if (historyOption.getBranchName() == null || historyOption.getBranchName().equals(branch)) {
				uploads.put(entry.getKey(), entry.getValue().getType());
			}
		}
		return uploads;
	}
}
