/*
 * Reads and writes a project's named baselines, which are kept in the BaselineIndex and keyed by
 * baseline name. Every route opens the index again through getIndex rather than keeping it in a
 * field. The GET routes need VIEW permission, while PUT and DELETE need EDIT_BASELINES. A missing
 * baseline yields a BadRequestException (400), except when the caller only asks whether it exists.
 */
package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.PairList;

/** Service used for adapting baselines */
@Path("p/{project}/baselines")
@Hidden
public class LegacyBaselineService extends ApiBase {

	/** Retrieves all baseline information */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Object getAllBaselines(@QueryParam("detail") @DefaultValue("false") boolean detail)
			throws StorageException {

		// getAllEntries yields name/info pairs, and the detail flag picks which side of the pairs
		// is returned.
		PairList<String, BaselineInfo> allBaselines = getIndex().getAllEntries();

		if (detail) {
			// With detail=true the response holds the full BaselineInfo objects; otherwise it
			// holds only their names.
			return allBaselines.extractSecondList();
		}

		return allBaselines.extractFirstList();
	}

	/** Returns baseline information */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{baseline}")
	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Object getBaseline(@PathParam("baseline") String baselineName,
								@QueryParam("exists") boolean exists) throws StorageException {
		BaselineInfo baseline = getIndex().getValue(baselineName);

		// With exists=true the route becomes a boolean check that answers false instead of failing
		// for an unknown name.
		if (exists) {
			return baseline != null;
		}

		if (baseline == null) {
			// In a normal lookup an unknown name is reported as a 400 Bad Request, not as a 404.
			throw new BadRequestException("Resource for " + baselineName + " doesn't exist.");
		}

		return baseline;
	}

	/** Creates or updates a baseline */
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("{baseline}")
	@PUT
	@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response createOrUpdateBaseline(@RequestBody BaselineInfo newBaselineInfo)
			throws StorageException {

		// The entry is keyed by the name inside the request body; this method never reads the
		// {baseline} path segment. Storing under a name that is already present replaces that
		// entry, so one route serves both create and update.
		getIndex().setValue(newBaselineInfo.getName(), newBaselineInfo);

		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/** Deletes a baseline if existing */
	@RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
	@Path("{baseline}")
	@DELETE
	@Produces({MediaType.TEXT_PLAIN, MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON})
	public Response deleteBaseline(@PathParam("baseline") String baseline)
			throws StorageException {
		BaselineInfo currentBaseline = getIndex().getValue(baseline);
		// The existence check comes first so that deleting an unknown name fails with 400 instead
		// of quietly succeeding.
		if (currentBaseline == null) {
			throw new BadRequestException("Element doesn't exist: " + baseline);
		}
		// Removes the entry under the path argument, the key it was found under.
		getIndex().removeValue(baseline);

		// The success result is converted into a response, so the client gets the same body that
		// PUT returns.
		return SolmeRioServiceBase.createSuccessResult().convertToResponse();
	}

	/** Opens the baseline index for the project */
	protected ValueIndexBase<BaselineInfo> getIndex() throws StorageException {
		// The index is opened anew on every call, so deleteBaseline, for example, opens it twice:
		// once to check and once to remove.
		return openProjectIndex(BaselineIndex.class, null);
	}

}
