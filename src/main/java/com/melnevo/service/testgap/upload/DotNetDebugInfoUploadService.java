package com.melnevo.service.testgap.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.MethodMappingUtils;
import com.melnevo.service.upload.base.ExternalUploadServiceBase;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.SelfDeletingTempDirectory;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;

/** Collects .NET program databases containing line-level source mappings, and uploads them to TS. */
@Path("api/projects/{project}/external-analysis/dotnet-debug-info")
public class DotNetDebugInfoUploadService extends ExternalUploadServiceBase {

	/** Upload symbol files */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Upload debug info", description = "Uploads PDB or MDB files for analysis. "
			+ "Processes an upload of method mapping information.", tags = { "External Analysis", "Debugging" })
	@Consumes("multipart/form-data")
	public void uploadDebugInfo(
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) MultiPart multiPart) throws StorageException {

		// make sure we have an up-to-date list of .NET program versions
		CommitDescriptor uploadCommit = storeProgramVersion(version, commit);

		// Out-parameters filled by insertMethodMappings. They are index-aligned: the mapping at
		// position i belongs to the commit key at position i.
		List<byte[]> rollbackedCommitKeys = new ArrayList<>();
		List<PairList<String, SourceLocation>> rollbackedMappings = new ArrayList<>();
		// Order matters. Mappings at the upload commit and newer are rolled back first, the upload
		// is then written at its commit, and the newer mappings are re-added on top so they stay
		// layered after it.
		insertMethodMappings(rollbackedCommitKeys, rollbackedMappings, uploadCommit, /* is delete request */ false);
		collectAndStoreUploadedMappings(multiPart, uploadCommit);
		restoreRollbackedMappingsToIndex(rollbackedCommitKeys, rollbackedMappings);
		// A rollback job is needed only if mappings of newer commits were rolled back and
		// rewritten.
		scheduleTriggers(!rollbackedMappings.isEmpty(), uploadCommit);
	}

	/**
	 * Remove previously uploaded .NET program database to the provided version. This endpoint triggers an implicit
	 * rollback.
	 */
	@DELETE
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Delete debug info", description = "Deletes a program version.", tags = {
			"External Analysis", "Debugging" })
	public void removeUploadedDebugInfo(
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version)
			throws StorageException {

		// Opened without a history option, like the version index used for uploads. The version
		// entry is removed before its mappings are rolled back.
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		CommitDescriptor uploadCommit = ExternalUploadServiceUtils.getCommitDescriptorFromVersionIndex(versionIndex,
				version);
		versionIndex.removeValue(version);

		List<byte[]> rollbackedCommitKeys = new ArrayList<>();
		List<PairList<String, SourceLocation>> rollbackedMappings = new ArrayList<>();
		// With the delete flag, mappings stored exactly at the version's commit are rolled back
		// and dropped rather than restored. This is what removes the upload.
		insertMethodMappings(rollbackedCommitKeys, rollbackedMappings, uploadCommit, /* is delete request */ true);
		restoreRollbackedMappingsToIndex(rollbackedCommitKeys, rollbackedMappings);
		scheduleTriggers(!rollbackedMappings.isEmpty(), uploadCommit);
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}

	/** Stores referenced version of the .NET program to resolve it later to the corresponding commit timestamp */
	private CommitDescriptor storeProgramVersion(String version, UnresolvedCommitDescriptor commit)
			throws StorageException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		// If no "t" is given, the current time is used as the commit timestamp.
		CommitDescriptor newCommit = parseCommitWithFallbackTimestamp(commit, System.currentTimeMillis());
		// The returned commit, not newCommit, is used downstream.
		return versionIndex.setCommitForVersionUnlessItExists(version, newCommit);
	}

	/**
	 * Collects existing method mappings that belong to a newer commit than the upload commit and rolls them back.
	 * Extracts method mappings that need to be restored.
	 */
	private void insertMethodMappings(List<byte[]> rollbackedCommitKeys,
									  List<PairList<String, SourceLocation>> rollbackedMappings, CommitDescriptor uploadCommit, boolean isDeleteRequest) throws StorageException {
		// Rolling back to one millisecond before the upload commit also discards entries at the
		// upload commit itself. For example, an upload at 1000 rolls back to 999, so keys at 1000
		// and later are collected.
		CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();

		CommitLayeringBranchingLayer branchingLayer = openExternalResultBranchingLayer();
		// extract all commit keys actually needing the rollback
		rollbackedCommitKeys.addAll(collectCommitKeysNewerThanCommit(branchingLayer, rollbackCommit));
		// extract all method mappings which will need to be reinserted as they are rollbacked
		rollbackedMappings.addAll(extractMethodMappings(branchingLayer, rollbackedCommitKeys));
		// perform the roll-back if needed
		if (!rollbackedCommitKeys.isEmpty()) {
			// Only the upload commit's branch is rolled back.
			branchingLayer.performRollback(Collections.singletonMap(rollbackCommit.getBranchName(),
					rollbackCommit.getTimestamp()));
		}
		// remove the commit key as well as method mapping to the rollback commit from the restoration list if its
		// present only if the uploaded mapping is inserted
		if (firstCommitKeyIsUploadCommit(uploadCommit, rollbackedCommitKeys)) {
			// Both lists are shortened together to keep them index-aligned for
			// restoreRollbackedMappingsToIndex.
			byte[] commitKey = rollbackedCommitKeys.remove(0);
			PairList<String, SourceLocation> mapping = rollbackedMappings.remove(0);

			if (!isDeleteRequest) {
				// On upload, the mapping previously stored at this commit is written back before
				// the new files are processed. It is removed from the lists so it is not restored
				// a second time.
				restoreRollbackedMappingToIndex(commitKey, mapping);
			}
		}
	}

	/** Open the default method mapping index for the provided upload commit. */
	private DotNetMethodMappingIndex openDotNetMethodMappingIndex(CommitDescriptor uploadCommit)
			throws StorageException {
		// Writes go to the given commit's timestamp.
		return openProjectIndex(DotNetMethodMappingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp()));
	}

	/** Collect and Store the binary source mapping to TS */
	private void collectAndStoreUploadedMappings(MultiPart multiPart, CommitDescriptor uploadCommit)
			throws StorageException {
		try {
			collectMappings(multiPart, uploadCommit);
		} catch (IOException exception) {
			throw new InternalServerErrorException("Unable to collect mappings of the uploaded symbol files",
					exception);
		}
	}

	/** Collect the binary source mapping from the files */
	private void collectMappings(MultiPart multiPart, CommitDescriptor commit) throws IOException, StorageException {
		// The directory and the written symbol files are deleted when the block exits, including
		// on exceptions.
		try (SelfDeletingTempDirectory tmpDir = new SelfDeletingTempDirectory(
				DotNetDebugInfoUploadService.class.getSimpleName())) {
			File dir = tmpDir.getDirectory();
			List<File> symbolFiles = new ArrayList<>();
			for (BodyPart bodyPart : multiPart.getBodyParts()) {
				// only the plain file name is used, so the file stays inside the temp directory
				File symbolFile = new File(dir, new File(bodyPart.getContentDisposition().getFileName()).getName());
				try (InputStream symbolFileStream = bodyPart.getEntityAs(InputStream.class);
						FileOutputStream outputStream = new FileOutputStream(symbolFile)) {
					FileSystemUtils.copy(symbolFileStream, outputStream);
				}
				symbolFiles.add(symbolFile);
			}
			// Extraction runs once, after every body part has been written, so all uploaded files
			// are processed in one call.
			MethodMappingUtils.extractAndStoreMethodMappings(symbolFiles, openDotNetMethodMappingIndex(commit));
		}
	}

	/**
	 * Extracts all mapped methods stored at each of the given commit keys and returns them in the order of the commit
	 * keys
	 */
	private static List<PairList<String, SourceLocation>> extractMethodMappings(CommitLayeringBranchingLayer branchingLayer,
																				List<byte[]> newerCommitKeys) throws StorageException {
		// The result keeps the order of newerCommitKeys, which callers rely on to pair keys with
		// mappings.
		return CollectionUtils.mapWithException(newerCommitKeys, commitKey -> {
			Pair<String, Long> branchAndTimestamp = BranchCommitInfoBasedBranchingLayerBase
					.parseCommitKey(commitKey);
			// Reads each commit's own view, so the entries are those stored at that commit.
			IStore branchedView = branchingLayer
					.openStore(HistoryAccessOption.readTimestamp(branchAndTimestamp.getFirst(),
							branchAndTimestamp.getSecond()));
			return new DotNetMethodMappingIndex(branchedView).getAllEntries();
		});
	}

	/** Restores all provided method mappings to the mapping index. */
	private void restoreRollbackedMappingsToIndex(List<byte[]> rollbackedCommitKeys,
												  List<PairList<String, SourceLocation>> rollbackedMappings) throws StorageException {
		// Relies on both lists having equal size and matching order.
		for (int i = 0; i < rollbackedCommitKeys.size(); i++) {
			restoreRollbackedMappingToIndex(rollbackedCommitKeys.get(i), rollbackedMappings.get(i));
		}
	}

	/** Stores the provided method mapping in the index at the corresponding commit. */
	private void restoreRollbackedMappingToIndex(byte[] commitKey, PairList<String, SourceLocation> mapping)
			throws StorageException {
		Pair<String, Long> parsedKey = BranchCommitInfoBasedBranchingLayerBase.parseCommitKey(commitKey);
		// Writes back at the commit the key was parsed from, so restored data keeps its original
		// branch and timestamp.
		openDotNetMethodMappingIndex(new CommitDescriptor(parsedKey.getFirst(), parsedKey.getSecond()))
				.setValues(mapping);
	}

	/** Schedule rollback job, if required */
	private void scheduleTriggers(boolean needsRollback, CommitDescriptor uploadCommit) throws StorageException {

		if (needsRollback) {
			// Uses the same decremented timestamp as the index rollback, so processing restarts
			// just before the upload commit.
			CommitDescriptor rollbackCommit = uploadCommit.cloneWithDecrementedTimestamp();
			JobDescriptor rollbackJob = new JobDescriptor(getServiceInfo().getProjectId(),
					ForceRollbackTrigger.class, rollbackCommit,
					"Scheduled due to PDB upload to an older commit.");
			SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), rollbackJob);
		}
	}

}
