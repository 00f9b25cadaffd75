/*
 * A REST API under api/projects/{project}/merge-requests that lists stored merge requests, returns
 * a single one, or returns its analysis delta. Each endpoint requires project VIEW permission,
 * opens a project index, and reads from it. The single-item lookups build a MergeRequestIdentifier
 * from the repository name and numeric id, and return null when nothing is stored under it.
 */
package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Lists currently existing Merge Requests and provides information about them, including detailed analysis of their
 * effects (such as new or removed findings, etc.).
 */
@Path("api/projects/{project}/merge-requests")
public class MergeRequestService extends ApiBase {

	/**
	 * Returns every merge request held in the project's MergeRequestIndex, with no paging or
	 * filtering.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "List all merge requests")
	public List<MergeRequest> list() throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		return mergeRequestIndex.getAllMergeRequests();
	}

	/**
	 * The repository segment pattern .+ lets repository names contain slashes. For example,
	 * repository group/app with id 7 is reached at .../merge-requests/group/app/7/delta, and the
	 * trailing /delta separates this endpoint from get.
	 */
	@GET
	@Path("{repository : .+}/{id}/delta")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a merge request analysis delta")
	public MergeRequestDeltaIndex.MergeRequestDelta getDelta(@PathParam("repository") String repositoryName,
			@PathParam("id") long id) throws StorageException {
		MergeRequestDeltaIndex mergeRequestDeltaIndex = openProjectIndex(MergeRequestDeltaIndex.class, null);
		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryName, id);
		// An unknown identifier yields null, which JAX-RS sends as an empty 204 response rather
		// than a 404.
		return mergeRequestDeltaIndex.getDelta(identifier).orElse(null);
	}

	/**
	 * Same path pattern as getDelta but without /delta; a missing merge request also yields null.
	 */
	@GET
	@Path("{repository : .+}/{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a single merge request")
	public MergeRequest get(@PathParam("repository") String repositoryName, @PathParam("id") long id)
			throws StorageException {
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryName, id);
		return mergeRequestIndex.getMergeRequest(identifier).orElse(null);
	}

}
