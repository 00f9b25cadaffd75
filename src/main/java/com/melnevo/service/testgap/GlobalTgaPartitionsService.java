/*
 * Lists each project the current user can see, as its alias or id, together with its coverage
 * partitions. It asks the permissions for visible project ids and looks those ids up in the global
 * project index. It then opens each project's partition index in turn and reads its coverage
 * partitions.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;

/** Returns all test coverage partitions of all projects the user may view. */
@Path("api/test-coverage/partitions")
@ServiceType(EServiceType.WEB_UI)
public class GlobalTgaPartitionsService extends ApiBase {

	@GET
	@Operation(summary = "Get test coverage partitions", description = "Returns a the available test coverage partitions. Each object contains a project and it's test partitions.", tags = "Test Coverage")
	@RequiresNoPermission(description = "Only partitions are returned for which the user has view permissions.")
	public List<ProjectPartitionsInfo> getAllPartitions() throws StorageException {
		List<ProjectPartitionsInfo> projectPartitions = new ArrayList<>();
		// The endpoint has no permission guard, so this visibility lookup is the only thing that
		// limits which projects appear in the output.
		List<String> idsOfVisibleProjects = getPermissions().getVisibleProjects(false, false, false);
		// Returning early avoids opening the global index when nothing is visible; the caller
		// receives an empty list, not null.
		if (idsOfVisibleProjects.isEmpty()) {
			return projectPartitions;
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		for (ProjectInfo projectInfo : projectIndex.getValues(idsOfVisibleProjects)) {
			// A project storage system and a partition index are opened for each visible project,
			// so the cost of the request grows with the number of projects.
			ExternalAnalysisPartitionIndex partitionIndex = getProjectStorageSystem(projectInfo.getId())
					.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
			projectPartitions
					.add(new ProjectPartitionsInfo(projectInfo.getProjectAliasOrId(), partitionIndex.getCoveragePartitions()));
		}
		return projectPartitions;
	}
}
