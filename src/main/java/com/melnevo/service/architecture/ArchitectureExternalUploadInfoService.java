/*
 * Serves the upload history of externally uploaded architectures as JSON. Both endpoints open the
 * "external-architecture-uploads" store and wrap it in a CommitLayeringBranchingLayer. The list
 * endpoint walks every commit key in that layer, while the single endpoint resolves the requested
 * commit and picks the newest upload at or before it. In both cases
 * extractArchitectureCommitUploadInfo parses the commit name into branch and timestamp, reads the
 * ExternalArchitectureUploadIndex as of that point in history, and pairs its info with a
 * CommitDescriptor.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Service for getting information about created architectures from external
 * upload.
 */
@Path("api/projects/{project}/external-uploads/architectures")
public class ArchitectureExternalUploadInfoService extends ApiBase {

	/**
	 * Returns architecture upload infos for the project.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all architecture upload infos", description = "Returns architecture upload infos for the project.", tags = "Architecture")
	public List<ArchitectureCommitUploadInfo> getArchitectureCommitUploadInfos() throws StorageException {
		// The store and its branching layer are opened anew on every request, since the service
		// keeps no fields between calls.
		IStore uploadStore = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
		// The layer gives a per-commit view of the upload store, which is what lets each upload be
		// read back at its own branch and timestamp.
		CommitLayeringBranchingLayer uploadBranchingLayer = new CommitLayeringBranchingLayer(uploadStore);
		return extractArchitectureUploadInfoList(uploadBranchingLayer);
	}

	/**
	 * Returns architecture upload info for the specified commit.
	 */
	@GET
	@Path("{commit}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get architecture upload info", description = "Returns architecture upload info for the specified commit.", tags = "Architecture")
	public ArchitectureCommitUploadInfo getArchitectureCommitUploadInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @PathParam("commit") UnresolvedCommitDescriptor commit)
			throws StorageException {
		IStore uploadStore = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
		CommitLayeringBranchingLayer uploadBranchingLayer = new CommitLayeringBranchingLayer(uploadStore);
		// The unresolved descriptor (a timestamp, optionally prefixed by a branch name and a
		// colon) becomes a concrete CommitDescriptor. The commit index is handed over as a
		// supplier rather than opened here, so opening it is left to resolve.
		return extractArchitectureUploadInfo(uploadBranchingLayer,
				UnresolvedCommitDescriptorUtils.resolve(commit,
						() -> getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null)));
	}

	/**
	 * Extracts architecture upload info for the specified commit.
	 */
	private static ArchitectureCommitUploadInfo extractArchitectureUploadInfo(
			CommitLayeringBranchingLayer uploadLayeringBranchingLayer,
			CommitDescriptor artificialCommit) throws StorageException {
		// Picks the latest upload on the requested branch whose timestamp is not later than the
		// requested one. For example, a request at 1500 with uploads at 1000 and 2000 yields the
		// upload at 1000.
		BranchCommitInfo branchCommitInfo = uploadLayeringBranchingLayer.getNewestCommitBeforeOrAt(
				artificialCommit.getBranchName(), artificialCommit.getTimestamp());
		// Return null if there is no upload for the specified commit
		if (branchCommitInfo == null) {
			// The endpoint answers with null when the branch has no upload at or before the
			// requested time, including when it has none at all.
			return null;
		}
		return extractArchitectureCommitUploadInfo(uploadLayeringBranchingLayer,
				branchCommitInfo.getCommitName());
	}

	/**
	 * Extracts the list of architecture upload infos including the commit
	 * descriptor and their uploaded architectures.
	 */
	private static List<ArchitectureCommitUploadInfo> extractArchitectureUploadInfoList(
			CommitLayeringBranchingLayer uploadLayeringBranchingLayer) throws StorageException {

		List<ArchitectureCommitUploadInfo> architectureUploadInfoList = new ArrayList<>();

		// Each commit key encodes a commit name, which extractCommitNameFromCommitKey recovers.
		// The result follows the order of getCommitKeys, and no keys give an empty list.
		List<byte[]> commitKeyList = uploadLayeringBranchingLayer.getCommitKeys();
		for (byte[] commitKey : commitKeyList) {
			architectureUploadInfoList.add(
					extractArchitectureCommitUploadInfo(uploadLayeringBranchingLayer,
							BranchCommitInfoBasedBranchingLayerBase.extractCommitNameFromCommitKey(commitKey)));
		}
		return architectureUploadInfoList;
	}

	/**
	 * Gets the commit-related and architecture upload info for the specified
	 * commit.
	 */
	private static ArchitectureCommitUploadInfo extractArchitectureCommitUploadInfo(
			CommitLayeringBranchingLayer uploadLayeringBranchingLayer,
			byte[] commitName) throws StorageException {
		// The first element of the pair is the branch and the second is the timestamp. Both are
		// used twice: once for the history read and once for the returned descriptor.
		Pair<String, Long> branchAndTimestamp = BranchCommitInfoBasedBranchingLayerBase
				.parseCommitName(commitName);
		// Opening with readTimestamp yields the store as it was at that commit, so the index below
		// reads that upload's info rather than the newest one.
		IStore branchedView = uploadLayeringBranchingLayer.openStore(HistoryAccessOption
				.readTimestamp(branchAndTimestamp.getFirst(), branchAndTimestamp.getSecond()));
		ArchitectureUploadInfo commitInfo = new ExternalArchitectureUploadIndex(branchedView)
				.getCommitInfo();
		// The descriptor is built from the parsed commit name. For the single-commit endpoint it
		// therefore reports the upload's own commit, not the timestamp that was requested.
		CommitDescriptor commit = new CommitDescriptor(branchAndTimestamp.getFirst(),
				branchAndTimestamp.getSecond());
		return new ArchitectureCommitUploadInfo(commitInfo, commit);
	}

	/** Maps architecture upload infos to their uploaded commit. */
	@ExportToTypeScript
	public static class ArchitectureCommitUploadInfo {
		/**
		 * The same constants name the JSON properties on the fields and on the creator parameters,
		 * so serialization and deserialization use identical keys.
		 */
		private static final String ARCHITECTURE_UPLOAD_INFO_PROPERTY = "architectureUploadInfo";
		private static final String COMMIT_PROPERTY = "commit";

		/** The architecture upload info of the commit. */
		@JsonProperty(ARCHITECTURE_UPLOAD_INFO_PROPERTY)
		public final ArchitectureUploadInfo architectureUploadInfo;

		/** The commit descriptor for which the upload information is provided. */
		@JsonProperty(COMMIT_PROPERTY)
		public final CommitDescriptor commit;

		/** Constructor used by the Jackson JSON framework. */
		@JsonCreator
		public ArchitectureCommitUploadInfo(
				@JsonProperty(ARCHITECTURE_UPLOAD_INFO_PROPERTY) ArchitectureUploadInfo architectureUploadInfo,
				@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit) {
			this.architectureUploadInfo = architectureUploadInfo;
			this.commit = commit;
		}
	}
}
