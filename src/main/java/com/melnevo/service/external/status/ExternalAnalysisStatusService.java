/*
 * Exposes read-only REST endpoints over the project's external analysis status index. They list
 * the upload partitions, list the commits uploaded to one partition with their short status, and
 * fetch the full status of one commit. Each method opens the index afresh, and all three require
 * the project's edit permission.
 */
package com.melnevo.service.external.status;

import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service for accessing the status of external analysis uploads and partitions.
 */
@Path("api/projects/{project}/external-analysis/status")
public class ExternalAnalysisStatusService extends ApiBase {

	/** Returns the list of external upload partitions in this project. */
	@GET
	@Path("partitions")
	@Operation(summary = "Get partitions", description = "Returns the list of external upload partitions in this project.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public List<ExternalAnalysisPartitionInfo> getPartitions() throws StorageException {
		// No history access option is passed, and the partition list is returned exactly as the
		// index supplies it.
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		return statusIndex.getPartitionInfos();
	}

	/** Returns the uploads for a given partition. */
	@GET
	@Path("partitions/{partition}")
	@Operation(summary = "Get uploads", description = "Returns the uploads for a given partition.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public List<ExternalAnalysisCommitStatus> getUploads(@PathParam("partition") String partition)
			throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		// Each pair links a commit descriptor to the short status recorded for that upload in the
		// partition.
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsAndStatus = statusIndex
				.getCommitsForPartition(partition);

		List<ExternalAnalysisCommitStatus> result = new ArrayList<>();
		// Each pair becomes one combined message, keeping the index's order at this point.
		commitsAndStatus.forEach((commit, status) -> result.add(new ExternalAnalysisCommitStatus(commit, status)));

		// The list comes back in reverse of the index order, so pairs A, B, C are returned as C,
		// B, A.
		return CollectionUtils.reverse(result);
	}

	/** Returns the details for a given upload commit. */
	@GET
	@Path("commits/{commit}")
	@Operation(summary = "Get upload commit details", description = "Returns the details for a given upload commit.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public ExternalAnalysisStatusInfo getUploadCommitDetails(@PathParam("commit") String commitAsString)
			throws StorageException {
		// The path string is parsed into a descriptor before the index is opened.
		CommitDescriptor commit = parseCommit(commitAsString);

		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
		// A commit with no recorded status yields HTTP 404 rather than an empty body.
		if (status == null) {
			throw new NotFoundException();
		}
		return status;
	}

}
