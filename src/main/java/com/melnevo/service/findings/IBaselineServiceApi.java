package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Interface for Routing on the {@link BaselineServiceBase} methods.
 */
public interface IBaselineServiceApi {

	/** Get all baselines for the project. */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@Operation(
			summary = "Get all baselines",
			description = "Returns a list of all configured baselines for the project.",
			tags = "Baselines"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	List<BaselineInfo> getAllBaselines() throws StorageException;

	/** Get details on a specific baseline. */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@Operation(
			summary = "Get baseline",
			description = "Returns details on a configured baseline.",
			tags = "Baselines"
	)
	@Path("{baseline}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	BaselineInfo getBaseline(@PathParam("baseline") String baseline) throws StorageException;

	/** PUT operation to either create a new baseline or update an existing one. */
	@PUT
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@Operation(
			summary = "Update baseline",
			description = "Creates a new or updates an existing baseline.",
			tags = "Baselines"
	)
	@Path("{baseline}")
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	void createOrUpdateBaseline(@PathParam("baseline") String baseline, @RequestBody(required = true)
	BaselineInfo baselineInfo)
			throws StorageException;

	/** Delete a baseline. */
	@DELETE
	@PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
	@Operation(
			summary = "Delete baseline",
			description = "Deletes a baseline.",
			tags = "Baselines"
	)
	@Path("{baseline}")
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	void deleteBaseline(@PathParam("baseline") String baseline) throws StorageException;
}
