/*
 * Declares the public REST operation that turns a list of file paths into project prefix mappings;
 * callers need VIEW permission on the project named in the path.
 */
package org.solmerio.engine.service.ide;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ProjectMapping;

/**
 * Automatically figures out which project a file belongs to and returns the possible project prefix mappings.
 */
public interface IAutoPrefixMappingsServiceApi {

	/**
	 * The body must list the paths, one entry per path. The branch query parameter may be omitted,
	 * in which case the implementation uses the project's default branch, or the unbranched head
	 * if none exists.
	 */
	@POST
	@Operation(summary = "Calculate project mappings", description = "Returns path prefix mappings to which the given paths could be mapped to.")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<ProjectMapping> calculateProjectMappings(
	        @QueryParam("branch") @Parameter(description = "Optional branch name, will use the default branch if not specified.") String branchName,
	        @RequestBody(required = true) List<String> filePaths) throws StorageException, ServiceException;
}
