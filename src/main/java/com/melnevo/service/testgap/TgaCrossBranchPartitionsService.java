/*
 * Serves a read-only web-UI endpoint that lists the project's coverage partition names with no
 * branch or timestamp given. After the caller's project VIEW permission is checked, it opens the
 * project's external analysis partition index and returns the coverage partitions that index
 * reports.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@Path("api/projects/{project}/test-coverage/all-partitions")
@ServiceType(EServiceType.WEB_UI)
public class TgaCrossBranchPartitionsService extends ApiBase {

	/** Returns all available coverage partitions across all branches. */
	@GET
	@Operation(summary = "Get all test coverage partitions", description = "Returns the all available test coverage partitions of the project across all branches.", tags = {
			"Test Coverage"
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getAllPartitions() throws StorageException {
		// Passes null as the read access, unlike the per-timestamp partitions endpoint, which
		// supplies a history option derived from its commit parameter.
		ExternalAnalysisPartitionIndex partitionIndex = openProjectIndex(
				ExternalAnalysisPartitionIndex.class, /* readAccess = */ null);
		return partitionIndex.getCoveragePartitions();
	}

}
