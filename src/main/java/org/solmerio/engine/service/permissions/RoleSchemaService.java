/*
 * Serves the complete role catalogue to any caller through one GET endpoint, reading it from the
 * global permission index.
 */
package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/**
 * Server side service to exchange information about roles. Serves
 * {@link RoleSchemaData}
 */
@Path("api/roles")
public class RoleSchemaService extends ApiBase {

	/**
	 * Gets all existing roles.
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get role schema", description = "Returns the RoleSchema holding all existing global and project roles.", tags = {
			"Permission" })
	public RoleSchemaData getRoleSchema() throws StorageException {
		// Only the schema is read here; no role assignments are fetched.
		RoleSchema roleSchema = openGlobalIndex(PermissionIndex.class, null).getRoleSchema();
		// The response carries the schema's global and project role lists and nothing else from
		// it.
		return new RoleSchemaData(roleSchema.getGlobalRoles(), roleSchema.getProjectRoles());
	}
}
