package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;
import com.melnevo.service.upload.base.ExternalUploadServiceQueryOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

/** Service for uploading and deleting architectures through HTTP. */
@Path("api/projects/{project}/architectures")
public class ArchitectureUploadService extends ExternalUploadServiceBase<ExternalUploadServiceQueryOptions>
        implements IArchitectureUploadServiceApi {

	/** Name of the commit message parameter. */
	static final String COMMIT_MESSAGE_PARAMETER = "message";

	/** Description of the commit message parameter. */
	static final String COMMIT_MESSAGE_PARAMETER_DESCRIPTION = "The commit message describing the changes made by the upload.";

	/** Commit message used when none is given. */
	static final String DEFAULT_COMMIT_MESSAGE = "Imported new architecture";

	/** Prefix of the per-project lock that is used by uploads. */
	private static final String LOCK_PREFIX = "architecture-upload-lock-";

	@Override
	public void uploadArchitecture(ExternalUploadServiceQueryOptions parameters, String commitMessage,
			ArchitectureInfoWithUniformPath architectureInfo) throws SolmeRioException {
		CommitDescriptor artificialUploadCommit = getCorrectedCommit(getUploadCommit(parameters), false);
		// Locks are obtained by name with the project id, so all uploads through this method in
		// one project run one at a time.
		Lock lock = getServiceInfo().getLockProvider().obtainLock(LOCK_PREFIX + getServiceInfo().getProjectId());
		lock.lock();
		try {
			processRequestContent(architectureInfo, commitMessage, artificialUploadCommit);
		} finally {
			// The lock is released even if processing throws.
			lock.unlock();
		}
	}

	@Override
	public void uploadArchitecture(ExternalUploadServiceQueryOptions parameters, String commitMessage,
			ArchitectureConverter.EArchitectureFormat format,
			String templatePath, MultiPart multiPart) throws StorageException, BadRequestException {
		CommitDescriptor artificialUploadCommit = getCorrectedCommit(getUploadCommit(parameters), false);
		Lock lock = getServiceInfo().getLockProvider().obtainLock(LOCK_PREFIX + getServiceInfo().getProjectId());
		lock.lock();
		try {
			processMultiPartData(multiPart, parameters.getCommit(), format, templatePath, commitMessage,
					artificialUploadCommit);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void deleteArchitecture(ExternalUploadServiceQueryOptions parameters, UniformPath uniformPath,
			String commitMessage) throws StorageException {
		CommitDescriptor artificialUploadCommit = getUploadCommit(parameters);
		deleteArchitecture(uniformPath, commitMessage, artificialUploadCommit);
	}

	/**
	 * Process multipart data from the request and uploads the architecture converting it from one of the defined
	 * formats.
	 */
	@SuppressWarnings("rawtypes")
	private void processMultiPartData(MultiPart multiPart, UnresolvedCommitDescriptor commit,
			ArchitectureConverter.EArchitectureFormat format,
			String templatePath, String commitMessage, CommitDescriptor artificialUploadCommit)
			throws BadRequestException, StorageException {
		List<BodyPart> bodyParts = multiPart.getBodyParts();
		List<String> architecturesAsXml = new ArrayList<>(bodyParts.size());
		List<String> paths = new ArrayList<>(bodyParts.size());
		try {
			// Only octet-stream and plain-text parts are read. Parts with any other media type are
			// ignored.
			for (BodyPart part : bodyParts.stream()
					.filter(part -> part.getMediaType().equals(MediaType.APPLICATION_OCTET_STREAM_TYPE)
							|| part.getMediaType().equals(MediaType.TEXT_PLAIN_TYPE))
					.collect(Collectors.toList())) {
				FormDataContentDisposition contentDisposition = (FormDataContentDisposition) part
						.getContentDisposition();
				String inputArchitecturePath = contentDisposition.getName();
				// A part named "file" takes the architecture path from its file name. Any other
				// part name is used as the path directly.
				if (inputArchitecturePath.equals("file")) {
					// a part named 'file' carries the architecture path in its file name
					inputArchitecturePath = contentDisposition.getFileName();
				}
				String architecturePath = sanitizeArchitecturePath(inputArchitecturePath);
				paths.add(architecturePath);
				architecturesAsXml.add(new ArchitectureConverter(getServiceInfo(), templatePath, architecturePath,
						determineHistoryOption(commit)).convertArchitecture(readBodyPart(part), format));
			}
		} catch (IOException e) {
			// A read failure on any part ends the request with a server error, and nothing is
			// stored.
			throw new InternalServerErrorException(e);
		}
		processUpload(architecturesAsXml, paths, commitMessage, artificialUploadCommit);
	}

	/**
	 * Asserts that the architecture path has a valid format and returns the path without a leading slash and
	 * stripped of whitespace.
	 */
	private static String sanitizeArchitecturePath(String uniformPath) throws BadRequestException {
		// An empty name throws IllegalArgumentException here, not BadRequestException.
		Preconditions.checkArgument(!uniformPath.isEmpty(), "Architecture file must have a name.");
		// The extension is checked before trimming, so whitespace after ".architecture" is
		// rejected.
		if (!uniformPath.endsWith(".architecture")) {
			throw new BadRequestException("Architecture path must have extension .architecture");
		}
		uniformPath = uniformPath.trim();
		// Only one leading slash is removed. For example "/a/b.architecture" becomes
		// "a/b.architecture".
		return StringUtils.stripPrefix(uniformPath, "/");
	}

	/** Delete architecture with the given uniform path. */
	@SuppressWarnings("unused")
	private void deleteArchitecture(UniformPath uniformPath, String commitMessage, CommitDescriptor artificialUploadCommit)
			throws StorageException, BadRequestException {
		// A null result means no architecture upload exists on this branch at or before the upload
		// timestamp.
		BranchCommitInfo branchCommitInfo = openExternalResultBranchingLayer()
				.getNewestCommitBeforeOrAt(artificialUploadCommit.getBranchName(), artificialUploadCommit.getTimestamp());

		// if this is null, the project has no architecture commit, so there is nothing to delete
		if (branchCommitInfo == null) {
			throw new BadRequestException("Can't perform architecture delete for project with no architecture commit.");
		}
		List<String> deletedPaths = Collections.singletonList(uniformPath.toString());
		ArchitectureUploadInfo uploadInfo;
		// The newest stored commit at or before the upload timestamp is the upload commit itself.
		// In that case no new commit info is created for the delete.
		if (Arrays.equals(branchCommitInfo.getCommitName(), StringUtils.stringToBytes(BranchCommitInfoBasedBranchingLayerBase
				.createCommitName(artificialUploadCommit.getBranchName(), artificialUploadCommit.getTimestamp())))) {
			// deleting the newest commit, so no need to make a new commit
			uploadInfo = null;
		} else {
			uploadInfo = new ArchitectureUploadInfo(getServiceInfo().getUser().getUsername(), commitMessage,
					CollectionUtils.emptyList(), CollectionUtils.emptyList(), deletedPaths);
		}
		insertArchitectureUpload(artificialUploadCommit,
				ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.DELETE, uploadInfo, deletedPaths);
	}

	/** Processes an architecture update/addition request. */
	private void processRequestContent(ArchitectureInfoWithUniformPath architectureInfo, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws SolmeRioException {
		ArchitectureDefinition architecture = ArchitectureEditorUtils
				.writeArchitectureDefinition(architectureInfo.architecture);
		List<String> architecturesAsXml = Collections
				.singletonList(ArchitectureEditorUtils.architectureDefinitionToXML(architecture, info.getProjectId()));
		List<String> paths = Collections.singletonList(architectureInfo.uniformPath);
		processUpload(architecturesAsXml, paths, commitMessage, artificialUploadCommit);
	}

	/** Compare new architecture data with previous architecture data, process changes and store them in the index. */
	private void processUpload(List<String> architecturesAsXml, List<String> paths, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws StorageException {
		// We only want to delete or insert if the architectures were actually changed, so get the most current commit's architectures
		// so we can compare them
		Map<String, String> pathToArchitecture = buildCurrentPathToArchitectureMapping(paths, artificialUploadCommit);
		List<String> newPaths = new ArrayList<>();
		List<String> newArchitectureData = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			// A path with no stored architecture maps to null, so it always counts as changed.
			// Both lists are index-aligned with paths.
			if (!architecturesAsXml.get(i).equals(pathToArchitecture.get(paths.get(i)))) {
				newPaths.add(paths.get(i));
				newArchitectureData.add(architecturesAsXml.get(i));
			}
		}
		storeArchitectures(newArchitectureData, newPaths, commitMessage, artificialUploadCommit);
	}

	/**
	 * We now want to add or modify the architecture. In order to keep the history correct, we have to take care of
	 * not overwriting the upload commit. Architecture data is stored in the {@link ExternalArchitectureUploadIndex}
	 * and is associated with an upload commit. When the commit of an architecture upload changes over time the new
	 * upload information must replace the old information in the indexed data.
	 */
	private void storeArchitectures(List<String> architecturesAsXml, List<String> paths, String commitMessage,
			CommitDescriptor artificialUploadCommit) throws StorageException {
		// Validation replaces entries in place with set, so the list must be mutable.
		// processUpload always passes a fresh ArrayList, even when the request built a singleton
		// list.
		architecturesAsXml = validateArchitectureContentAndCheckForCreator(paths, architecturesAsXml,
				artificialUploadCommit);
		ArchitectureUploadInfo uploadInfo = new ArchitectureUploadInfo(getServiceInfo().getUser().getUsername(),
				commitMessage, paths, architecturesAsXml, CollectionUtils.emptyList());
		insertArchitectureUpload(artificialUploadCommit,
				ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType.ADD, uploadInfo, paths);
	}

	/**
	 * Validates the architecture content by parsing and filling in information (eg. created date) where missing.
	 * Returns the modified architecture data.
	 */
	private List<String> validateArchitectureContentAndCheckForCreator(List<String> paths,
			List<String> architectureData, CommitDescriptor artificialUploadCommit) {
		for (int i = 0; i < paths.size(); i++) {
			// JSON input is turned into XML before parsing. The parsed definition is then written
			// out again, so the stored form is the re-serialized XML.
			architectureData.set(i, ensureArchitectureInXMLFormat(architectureData.get(i)));
			try {
				ArchitectureDefinitionParser architectureParser = new ArchitectureDefinitionParser(paths.get(i),
						architectureData.get(i));
				ArchitectureDefinition architectureDefinition = architectureParser.parse();
				architectureData.set(i, ArchitectureEditorUtils
						.architectureDefinitionToXML(checkAndSetCreator(architectureDefinition, artificialUploadCommit),
								info.getProjectId()));
			} catch (SolmeRioException e) {
				// A parse failure aborts the whole upload with a server error before anything is
				// stored.
				throw new InternalServerErrorException("Failed to parse architecture!", e);
			}
		}
		return architectureData;
	}

	/**
	 * SolmeRio's parser does not handle JSON so we need to write the raw data in XML.
	 */
	private String ensureArchitectureInXMLFormat(String architectureData) {
		try {
			ArchitectureInfo architectureInfo = JsonUtils.deserializeFromJson(architectureData,
					ArchitectureInfo.class);
			ArchitectureDefinition architecture = ArchitectureEditorUtils
					.writeArchitectureDefinition(architectureInfo);
			return ArchitectureEditorUtils.architectureDefinitionToXML(architecture, info.getProjectId());
		} catch (SolmeRioException e) {
			// the parse exception catches parsing json, that implies it's already in an XML format
			return architectureData;
		}
	}

	/**
	 * Checks to whom the architecture should be assigned and also sets the creation date if missing.
	 */
	private ArchitectureDefinition checkAndSetCreator(ArchitectureDefinition architecture,
			CommitDescriptor artificialUploadCommit) {
		// Creator and creation date are set together, and only when no creator is present. An
		// existing creator keeps its original date.
		if (StringUtils.isEmpty(architecture.getCreationAndModificationInfo().getCreatedBy())) {
			architecture.getCreationAndModificationInfo().setCreatedBy(getServiceInfo().getUser().getUsername());
			architecture.getCreationAndModificationInfo().setCreationDate(artificialUploadCommit.getTimestamp());
		}
		return architecture;
	}

	/** @return a mapping from uniform paths to currently stored architectures. */
	private Map<String, String> buildCurrentPathToArchitectureMapping(List<String> paths,
			CommitDescriptor artificialUploadCommit) throws StorageException {
		Map<String, String> pathToArchitecture = new HashMap<>();
		// Try to find an existing architecture for the path from the content index.
		// In case this architecture is not applied to the upload commit yet,
		// check out the existing upload commits and retrieve it from there.
		long newestTimestampInContentIndex = loadArchitecturesFromContentIndex(paths, artificialUploadCommit,
				pathToArchitecture);

		// Only upload commits later than the content index state and earlier than the upload
		// commit are read. That fills the gap between what the content index already holds and the
		// new upload.
		List<ParentedCommitDescriptor> architectureCommits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(openExternalResultBranchingLayer(),
						artificialUploadCommit.getBranchName());
		for (ParentedCommitDescriptor commit : architectureCommits) {
			// Uploads up to this timestamp are already reflected in the content index. Reading
			// them again would add nothing.
			if (commit.getTimestamp() <= newestTimestampInContentIndex) {
				// These uploads were also indexed when updating the content index to the new timestamp.
				continue;
			}
			// Uploads at or after the upload timestamp are skipped. They are rolled back and
			// replayed when the upload is inserted.
			if (commit.getTimestamp() >= artificialUploadCommit.getTimestamp()) {
				// only uploads older than the current upload commit are considered
				continue;
			}
			ArchitectureUploadInfo commitInfo = openProjectIndex(
					ExternalArchitectureUploadIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())).getCommitInfo();
			// Paths and architectures are parallel lists of equal length. A later-processed commit
			// replaces the map entry for the same path.
			for (int i = 0; i < commitInfo.getUniformPaths().size(); i++) {
				pathToArchitecture.put(commitInfo.getUniformPaths().get(i), commitInfo.getArchitectures().get(i));
			}
		}
		return pathToArchitecture;
	}

	/**
	 * Loads existing architectures from the content index into the map provided.
	 * <p>
	 * Only architectures that already exist are retrieved from the index, even when the provided set of uniform paths
	 * may be larger.
	 *
	 * @return the timestamp of the newest commit the above architectures were retrieved from.
	 */
	private long loadArchitecturesFromContentIndex(List<String> paths, CommitDescriptor uploadCommit,
			Map<String, String> pathToArchitecture) throws StorageException {
		String branchName = uploadCommit.getBranchName();
		IBranchingLayer branchingLayer = openBranchingLayerInProject("content", TokenElementIndex.class);
		BranchCommitInfo newestCommitInContentIndex = branchingLayer.getNewestCommitBeforeOrAt(branchName,
				uploadCommit.getTimestamp());
		// Returning 0 lets every upload commit with a positive timestamp pass the first filter in
		// the caller.
		if (newestCommitInContentIndex == null) {
			// there is no commit in the preceding content index,
			// so no architecture exists yet and all paths are new
			return 0;
		}

		TokenElementIndex contentIndex = new TokenElementIndex(branchingLayer.openStore(
				HistoryAccessOption.readTimestamp(newestCommitInContentIndex.getBranchName(), newestCommitInContentIndex.getTimestamp())));
		// Paths with no stored element come back as null and are dropped. Collectors.toMap throws
		// IllegalStateException if the same uniform path appears twice in the input.
		pathToArchitecture.putAll(contentIndex.getValues(paths).stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(BasicTokenElementInfo::getUniformPath, BasicTokenElementInfo::getText)));
		// The second part of the parsed commit name is the timestamp of the content commit that
		// was read.
		return BranchCommitInfoBasedBranchingLayerBase.parseCommitName(newestCommitInContentIndex.getCommitName())
				.getSecond();
	}

	private void insertArchitectureUpload(CommitDescriptor artificialUploadCommit,
			ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType uploadType, ArchitectureUploadInfo uploadInfo,
			List<String> paths) throws StorageException {
		// The rollback point is one below the upload timestamp, so every stored upload at or after
		// the upload commit's timestamp counts as newer. Those uploads are removed and written
		// back afterwards, which keeps the new upload in its place in the history.
		CommitDescriptor artificialRollbackCommit = artificialUploadCommit.cloneWithDecrementedTimestamp();
		CommitLayeringBranchingLayer uploadBranchingLayer = openExternalResultBranchingLayer();
		List<byte[]> rollbackedCommitKeys = collectCommitKeysNewerThanCommit(uploadBranchingLayer,
				artificialRollbackCommit);
		List<ArchitectureUploadInfo> rollbackedArchitecutreUploadInfos = extractArchitectureUploadInfos(
				uploadBranchingLayer, rollbackedCommitKeys);

		// This is computed from the collected upload infos before anything is rolled back. It
		// decides whether a forced rollback job is scheduled later.
		boolean needsRollback = !rollbackedArchitecutreUploadInfos.isEmpty();

		// The order matters. Roll back first, then write the new upload at its own timestamp, then
		// put the later uploads back on top of it.
		rollbackArchitectureIndexes(artificialRollbackCommit, uploadBranchingLayer, rollbackedCommitKeys);

		// A null upload info writes neither commit info nor analysis state for the upload commit.
		// It still rolls back, restores the later uploads and schedules the retriever.
		if (uploadInfo != null) {
			openExternalArchitectureUploadIndex(artificialUploadCommit).setCommitInfo(uploadInfo);
			storeUploadInAnalysisStateIndex(paths, uploadType, artificialUploadCommit);
		}

		updateRollbackedEntriesForReplay(artificialUploadCommit, rollbackedCommitKeys,
				rollbackedArchitecutreUploadInfos);

		// The removed uploads are written back under their original branch and timestamp, taken
		// from their own commit keys.
		restoreArchitectureUploadStoreData(rollbackedCommitKeys, rollbackedArchitecutreUploadInfos);

		scheduleArchitectureChangeRetriever(artificialUploadCommit, needsRollback);
	}

	private void storeUploadInAnalysisStateIndex(Collection<String> uniformPaths,
			ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType changeInfo,
			CommitDescriptor uploadCommit) throws StorageException {
		ArchitectureUploadAnalysisStateIndex analysisStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);
		for (String path : uniformPaths) {
			analysisStateIndex.setValue(path, uploadCommit, changeInfo);
		}
	}

	/**
	 * Update {@link ExternalArchitectureUploadIndex} entries for external architecture uploads newer than the current
	 * artificial upload commit.
	 */
	private void restoreArchitectureUploadStoreData(List<byte[]> commitKeys, List<ArchitectureUploadInfo> infos)
			throws StorageException {
		// Keys and infos are index-aligned because the infos were extracted from these keys in
		// order.
		for (int i = 0; i < commitKeys.size(); i++) {
			Pair<String, Long> parsedKey = BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(commitKeys.get(i));
			openExternalArchitectureUploadIndex(
					new CommitDescriptor(parsedKey.getFirst(), parsedKey.getSecond()))
					.setCommitInfo(infos.get(i));
		}
	}

	/**
	 * Schedules the {@link ExternalArchitectureUploadChangeRetriever} and if necessary first a rollback
	 * to be able to compute changes.
	 */
	private void scheduleArchitectureChangeRetriever(CommitDescriptor uploadCommit, boolean rollbackNeeded)
			throws StorageException {
		if (rollbackNeeded) {
			// This uses the same one-below timestamp as the index rollback, so the forced rollback
			// keeps only state strictly before the upload commit.
			CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
			JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectId(),
					ForceRollbackTrigger.class, rollbackCommit,
					"Scheduled due to architecture upload to a older commit.");
			SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), rollbackJob);
		}
		SchedulerCommunicator.scheduleExternallyStartedTrigger(getIndexLayer(), getServiceInfo().getProjectId(),
				ExternalArchitectureUploadChangeRetriever.class.getSimpleName());
	}

	/** Rollback branches in both external uploads branching layer and analysis state index. */
	private void rollbackArchitectureIndexes(CommitDescriptor rollbackCommit,
			CommitLayeringBranchingLayer uploadStoreBranchingLayer,
			List<byte[]> rollbackedCommitKeys) throws StorageException {
		ArchitectureUploadAnalysisStateIndex architectureStateIndex = openProjectIndex(
				ArchitectureUploadAnalysisStateIndex.class, null);
		// The upload branching layer is rolled back only when newer uploads exist. The analysis
		// state index is always rolled back.
		if (!rollbackedCommitKeys.isEmpty()) {
			// simply rollback branch instead of only deleting the relevant uploads
			uploadStoreBranchingLayer.performRollback(
					Collections.singletonMap(rollbackCommit.getBranchName(), rollbackCommit.getTimestamp()));
		}
		architectureStateIndex.rollbackTo(rollbackCommit.getBranchName(), rollbackCommit.getTimestamp());
	}

	private ExternalArchitectureUploadIndex openExternalArchitectureUploadIndex(CommitDescriptor uploadCommit)
			throws StorageException {
		// Reads the head and writes at the given commit's timestamp, so commit info lands on that
		// exact commit.
		return openProjectIndex(
				ExternalArchitectureUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp()));
	}

	/** Loads the stored information from {@link ExternalArchitectureUploadIndex} for the given commit keys. */
	private static List<ArchitectureUploadInfo> extractArchitectureUploadInfos(
			CommitLayeringBranchingLayer uploadStoreBranchingLayer, List<byte[]> newerCommitKeys)
			throws StorageException {
		// The result is used index-aligned with the keys when the uploads are written back.
		return CollectionUtils.mapWithException(newerCommitKeys, key -> {
			Pair<String, Long> branchAndTimestamp = BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(key);
			IStore branchedView = uploadStoreBranchingLayer
					.openStore(HistoryAccessOption.readTimestamp(branchAndTimestamp.getFirst(),
							branchAndTimestamp.getSecond()));
			return new ExternalArchitectureUploadIndex(branchedView).getCommitInfo();
		});
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
	}

	/**
	 * Wrapper class for architecture data and its uniform path.
	 */
	static class ArchitectureInfoWithUniformPath {

		private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
		private static final String ARCHITECTURE_PROPERTY = "architecture";

		/** The uniform path to the architecture definition. */
		@JsonProperty(UNIFORM_PATH_PROPERTY)
		final String uniformPath;

		/** The architecture. */
		@JsonProperty(ARCHITECTURE_PROPERTY)
		final ArchitectureInfo architecture;

		/**
		 * Jackson builds the instance through this constructor, binding the two properties by
		 * name.
		 */
		@JsonCreator
		ArchitectureInfoWithUniformPath(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
				@JsonProperty(ARCHITECTURE_PROPERTY) ArchitectureInfo architecture) {
			this.uniformPath = uniformPath;
			this.architecture = architecture;
		}

	}

}
