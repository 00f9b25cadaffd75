/*
 * Lists the method-level coverage partitions at one point in history. The optional t parameter, a
 * timestamp that may be prefixed by a branch name, is turned into a history access option. The
 * method index is opened at that point, and its partition names are returned sorted.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.MethodLastTestedIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/test-coverage/partitions")
@ServiceType(EServiceType.WEB_UI)
public class TgaPartitionsService extends ApiBase {

	/**
	 * Returns all available method-level coverage partitions for a given timestamp
	 */
	@GET
	@Operation(summary = "Get test coverage partitions", description = "Returns the available test coverage partitions of the project.", tags = {
			"Test Coverage" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getPartitions(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// determineHistoryOption maps the commit parameter to the read access. The result can
		// therefore differ from the cross-branch endpoint, which reads partitions from another
		// index with no history option.
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
				determineHistoryOption(commit));
		// Sorted so the returned order does not depend on the order in which the index returns its
		// partitions.
		return CollectionUtils.sort(methodLastTestedIndex.getPartitions());
	}

}
