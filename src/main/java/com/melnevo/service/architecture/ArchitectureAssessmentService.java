/*
 * Serves architecture assessments of a project over REST. Reading one assessment loads its stored
 * result from the assessment index and its definition from the content index, then adds structural
 * and finding data. Listing assessments merges the index keys with uploads still being analyzed,
 * labels each path with its pending change, and builds one overview entry per path. Posting a
 * definition computes an assessment on the fly: it builds a dependency scope from the type
 * indices, annotates the definition with results, converts it, and adds findings. Each request
 * resolves a history option from the optional "t" descriptor and opens every index with that same
 * option.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Offers endpoints for architecture assessments.
 */
@Path("api/projects/{project}/architectures/assessments")
public class ArchitectureAssessmentService extends ApiBase {

	/**
	 * Returns the architecture assessment for the given uniform path.
	 */
	@GET
	@Path("{uniformPath}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get architecture assessment", description = "Returns the architecture assessment with the identifier in the path parameter. Returns an empty assessment if an unknown identifier is given.",
			tags = { "Architecture" }
	)
	public ArchitectureAssessmentInfo getArchitectureAssessment(
			@Parameter(
					description = "ID of the project where architecture is defined."
			)
			@PathParam("project") String projectId,
			@Parameter(
					description = "Uniform path of requested architecture"
			)
			@PathParam("uniformPath") @DefaultValue("") UniformPath uniformPath,
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."
			)
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {

		// Fails with a 500 before any index is opened, so a project without architecture analysis
		// never reaches the index reads below.
		checkArchitectureAssessmentIndexExists(projectId);

		// Every index and findings read in this request uses this one option, so all of them
		// reflect the same branch and point in time.
		HistoryAccessOption historyOption = determineHistoryOption(commit);

		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class,
				historyOption);

		// The empty path requests findings for the whole project; they are loaded even when no
		// definition turns out to exist, but are used only in that case.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyOption, "");

		// The index opened under the name "content" is where the definition for the given path is
		// read from.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);

		ArchitectureAssessmentInfo assessmentInfo = ArchitectureAssessmentUtils.getAssessmentInfo(uniformPath.toString(),
				architectureAssessmentIndex);
		ArchitectureDefinition architecture = ArchitectureAssessmentUtils.getArchitectureDefinition(uniformPath.toString(),
				contentIndex);

		// When no definition exists for the path, the stored assessment is returned as read, with
		// no structural or finding data added.
		if (architecture != null) {
			addInformationToAssessment(assessmentInfo, architecture, findingsByPath);
		}

		return assessmentInfo;
	}

	/**
	 * Returns general results for all available architecture assessments (result state, violations)
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get all architecture assessments",
			description = "Returns available architecture assessments. All architectures in analyzed and in pending commits are returned including tags on the state of their analysis (added, modified, deleted). Returns an empty list if no assessments available.",
			tags = { "Architecture" }
	)
	public List<ArchitectureOverviewInfo> getAllArchitectureAssessments(
			@Parameter(
					description = "ID of the project where architectures are defined."
			)
			@PathParam("project") String projectId,
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."
			)
			@QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Same index check as the single-assessment endpoint, so both GET endpoints fail the same
		// way when analysis is disabled.
		checkArchitectureAssessmentIndexExists(projectId);

		HistoryAccessOption historyOption = determineHistoryOption(commit);

		ArchitectureAssessmentIndex architectureAssessmentIndex = openProjectIndex(ArchitectureAssessmentIndex.class,
				historyOption);

		return getArchitectureInfos(architectureAssessmentIndex, historyOption);
	}

	/**
	 * Returns the architecture assessment of the given {@link ArchitectureDefinition}.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Assess architecture definition", description = "Returns the architecture assessment of the given architecture definition.",
			tags = { "Architecture" }
	)
	public ArchitectureAssessmentInfo postArchitectureAssessment(
			@Parameter(
					description = "ID of the project where architecture should be defined."
			) @PathParam("project") String projectId,
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."
			)
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@RequestBody(
					description = "Architecture data", required = true
			) ArchitectureInfo architectureInfo) throws SolmeRioException {
		// Both dependency indices must exist, because the scope and the type-to-file lookup are
		// built from them; the assessment index is not needed since nothing stored is read.
		if (!(projectIndexExists("dependencies") && projectIndexExists("type-dependencies"))) {
			throw new InternalServerErrorException(
					"Dependency list and type dependency indices do not exist. "
							+ "Please check if architecture analysis is enabled for project " + projectId + ".");
		}

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TypeDependencyIndex typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);

		// Turns the request body into a definition that the annotater below can work on.
		ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(architectureInfo);
		ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();

		// The returned definition is the same instance as the one passed in, annotated in place,
		// so later uses of either variable see the results.
		ArchitectureDefinition annotatedArchitecture = getArchitectureDefinition(architecture, typeToFilesLookup,
				typeDependencyIndex);

		// Built from the definition and the raw lookup map so the conversion below can resolve
		// types to files.
		ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architecture, typeToFilesLookup);

		ArchitectureAssessmentInfo info = ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(annotatedArchitecture,
				typeToFileLookup);

		// Structural information has to be added to the converted info before the findings step
		// below fills in finding data.
		ArchitectureAssessmentUtils.addInformationToAssessment(info, annotatedArchitecture);

		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(), historyAccessOption, "");

		ArchitectureAssessmentUtils.addFindingInformationToAssessment(info, architecture, findingsByPath);

		return info;
	}

	/**
	 * Builds the dependency scope that matches the definition's mode, runs the annotater over it,
	 * and returns the argument itself rather than a copy.
	 */
	private static ArchitectureDefinition getArchitectureDefinition(ArchitectureDefinition architecture, ListMap<String, String> typeToFilesLookup, TypeDependencyIndex typeDependencyIndex) throws SolmeRioException {
		Map<String, ListMap<String, ElementLocation>> scope = getScope(architecture, typeToFilesLookup, typeDependencyIndex);

		ArchitectureAnnotater annotater = new ArchitectureAnnotater(architecture, scope);
		annotater.annotateArchitectureWithResult();
		return architecture;
	}

	/**
	 * A file-based definition needs the type-to-files map to lift type dependencies to files; a
	 * type-based one uses the type dependencies directly, so the map is ignored there.
	 */
	private static Map<String, ListMap<String, ElementLocation>> getScope(ArchitectureDefinition architecture, ListMap<String, String> typeToFilesLookup, TypeDependencyIndex typeDependencyIndex) throws StorageException {
		if (architecture.isFileBased()) {
			return IndexBasedArchitectureAnalysis.buildFileBasedScope(typeDependencyIndex, typeToFilesLookup);
		}

		return IndexBasedArchitectureAnalysis.buildTypeBasedScope(typeDependencyIndex);
	}

	/**
	 * The assessment index may not exist for a project. If the index does not exist, 500 is sent back.
	 */
	private void checkArchitectureAssessmentIndexExists(String projectId) {
		// Checks for the index by its storage name; the message ends up in the 500 response.
		if (!projectIndexExists("architecture-assessment")) {
			throw new InternalServerErrorException(
					"Architecture assessment index does not exist. Please check if architecture analysis is enabled for project "
							+ projectId + ".");
		}
	}

	/**
	 * Adds structural data first and then finding data to the given assessment, which is changed
	 * in place.
	 */
	private static void addInformationToAssessment(
			ArchitectureAssessmentInfo architectureAssessment,
			ArchitectureDefinition architecture,
			PairList<String, List<TrackedFinding>> findingsByPath) {
		ArchitectureAssessmentUtils.addInformationToAssessment(architectureAssessment, architecture);
		ArchitectureAssessmentUtils.addFindingInformationToAssessment(architectureAssessment,
				architecture, findingsByPath);
	}

	/**
	 * Covers architectures that are already assessed as well as uploads still being analyzed, so a
	 * new upload shows up before it has an assessment.
	 */
	private List<ArchitectureOverviewInfo> getArchitectureInfos(ArchitectureAssessmentIndex architectureAssessmentIndex,
																HistoryAccessOption historyOption) throws StorageException {
		Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> uploadsInProgress = ArchitectureAssessmentUtils
				.getUploadsInProgress(getProjectStorageSystem(), historyOption);

		List<String> existingArchitectures = architectureAssessmentIndex.getAllKeys();
		Map<String, ArchitectureOverviewInfo.EArchitecturePendingChangeType> pendingChangeTypes = getPendingArchitectureChangeTypes(existingArchitectures,
				uploadsInProgress);

		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class, historyOption);

		List<ArchitectureOverviewInfo> architectureInfos = new ArrayList<>();
		// The union removes paths that are both assessed and pending; the order of the result
		// follows the set's iteration order, not the index order.
		List<String> architecturePaths = new ArrayList<>(CollectionUtils.unionSet(existingArchitectures,
				uploadsInProgress.keySet()));

		// The loop pairs the i-th element with the i-th path, so these two lists are expected to
		// line up; a null element marks a path with no repository entry.
		List<BasicTokenElementInfo> architectureElements = basicTokenElementIndex.getValues(architecturePaths);

		for (int i = 0; i < architecturePaths.size(); i++) {
			// Paths that are assessed or pending as ADD or DELETE always get a type from the map
			// built above.
			ArchitectureOverviewInfo.EArchitecturePendingChangeType changeType = pendingChangeTypes
					.get(architecturePaths.get(i));
			// For a path that exists only as a pending upload the index has no stored assessment,
			// which createArchitectureInfo handles as null.
			ArchitectureAssessmentInfo assessment = ArchitectureAssessmentUtils
					.getAssessmentInfo(architecturePaths.get(i), architectureAssessmentIndex);
			architectureInfos.add(createArchitectureInfo(architecturePaths.get(i), architectureElements.get(i), changeType, assessment));
		}
		return architectureInfos;
	}

	/**
	 * Builds one overview entry, using zero counts, NONE finding creation and zero timestamps when
	 * nothing has been assessed yet.
	 */
	private static ArchitectureOverviewInfo createArchitectureInfo(String uniformPath, BasicTokenElementInfo architectureElement, ArchitectureOverviewInfo.EArchitecturePendingChangeType
			changeType, ArchitectureAssessmentInfo assessment) {
		// These defaults stay in place whenever the assessment is null, for example for a freshly
		// added upload.
		int violations = 0;
		int orphans = 0;
		EFindingCreationType findingCreation = EFindingCreationType.NONE;
		long creationTimestamp = 0;
		long modificationTimestamp = 0;
		if (assessment != null) {
			orphans = assessment.orphanCount();
			violations = assessment.violationCount();
			findingCreation = assessment.getFindingCreation();
			ArchitectureCreationModificationInfo creationModificationInfo = assessment.getCreationModificationInfo();
			// Without creation and modification info both timestamps stay 0.
			if (creationModificationInfo != null) {
				creationTimestamp = creationModificationInfo.getCreationDate();
				modificationTimestamp = creationModificationInfo.getModificationDate();
			}
		}

		// True only when the element index has an entry for the path.
		boolean repositoryArchitecture = architectureElement != null;

		// The flag is true only when the path is in the repository and not pending deletion; an
		// assessed path with a pending DELETE upload gets false even though its element still
		// exists.
		ArchitectureOverviewInfo architectureInfo = new ArchitectureOverviewInfo(uniformPath, changeType,
				changeType != ArchitectureOverviewInfo.EArchitecturePendingChangeType.DELETE && repositoryArchitecture,
				violations, orphans, findingCreation, creationTimestamp, modificationTimestamp);
		return architectureInfo;
	}

	/**
	 * Labels every assessed or pending path. Example: assessed {a, b, c} with uploads {b: ADD, c:
	 * DELETE, d: ADD} yields b MODIFY, c DELETE, d ADD and a NONE. Upload types other than ADD and
	 * DELETE get no entry here.
	 */
	private static Map<String, ArchitectureOverviewInfo.EArchitecturePendingChangeType> getPendingArchitectureChangeTypes(List<String> existingArchitectures,
			Map<String, ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType> uploads) {
		Map<String, ArchitectureOverviewInfo.EArchitecturePendingChangeType> pendingChangeTypes = new HashMap<>();

		// Each map key has a single upload type, so a path is never in both the added and the
		// deleted set.
		Set<String> addedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD,
				Map.Entry::getKey));
		Set<String> deletedPaths = new HashSet<>(CollectionUtils.filterAndMap(uploads.entrySet(),
				entry -> entry.getValue() == ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.DELETE,
				Map.Entry::getKey));

		// An assessed path with a pending deletion is labeled DELETE here and then left out of the
		// unchanged set below, so it keeps this label.
		for (String deletedPath : deletedPaths) {
			pendingChangeTypes.put(deletedPath, ArchitectureOverviewInfo.EArchitecturePendingChangeType.DELETE);
		}

		// Added uploads for already existing architectures are modifications.
		Set<String> modifiedPaths = CollectionUtils.intersectionSet(addedPaths, existingArchitectures);
		// After this step the set holds only paths that have no assessment yet, so ADD and MODIFY
		// never overlap.
		addedPaths.removeAll(modifiedPaths);

		for (String addedPath : addedPaths) {
			pendingChangeTypes.put(addedPath, ArchitectureOverviewInfo.EArchitecturePendingChangeType.ADD);
		}

		for (String modifiedPath : modifiedPaths) {
			pendingChangeTypes.put(modifiedPath, ArchitectureOverviewInfo.EArchitecturePendingChangeType.MODIFY);
		}

		// Assessed paths with no pending upload at all remain in this set and are marked NONE;
		// removing addedPaths has no effect, since those paths were already filtered out of the
		// assessed ones.
		Set<String> unchangedArchitectures = new HashSet<>(existingArchitectures);
		unchangedArchitectures.removeAll(addedPaths);
		unchangedArchitectures.removeAll(modifiedPaths);
		unchangedArchitectures.removeAll(deletedPaths);

		for (String unchangedArchitecture : unchangedArchitectures) {
			pendingChangeTypes.put(unchangedArchitecture, ArchitectureOverviewInfo.EArchitecturePendingChangeType.NONE);
		}

		return pendingChangeTypes;
	}

}
