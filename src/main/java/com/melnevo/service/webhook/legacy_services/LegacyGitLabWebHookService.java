/*
 * Accepts POST requests at the old "gitlab-hook" path and calls
 * GitLabWebHookService.processWebHook with the X-Gitlab-Event header and the unparsed body. The
 * target is resolved through the injected ResourceContext, so it has its own injections, and its
 * Response is returned as it is.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.webhook.GitLabWebHookService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;

/**
 * Class for the legacy Service needed to redirect the incoming request from the old web hooks to the new web hook endpoint. This is needed to support
 * both the URLs.
 */
@Path("gitlab-hook")
@Hidden
public class LegacyGitLabWebHookService extends ApiBase {

	/**
	 * Provided by JAX-RS; it lets this class obtain the target resource as the container would
	 * build it.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * The body stays a byte array and event is null if the X-Gitlab-Event header is absent; all
	 * checks of either value happen in the target.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitLab server.", description = "Handles the incoming requests from the GitLab server and processes the request body depending on the " +
			"event. The events which are handled by the service are 'Push Hook' and 'Merge Request Hook'.")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHook(@HeaderParam("X-Gitlab-Event") String event, @RequestBody byte[] requestBody)
			throws StorageException {
		GitLabWebHookService resource = resourceContext.getResource(GitLabWebHookService.class);
		// A StorageException from the target is not caught and reaches the container unchanged.
		return resource.processWebHook(event, requestBody);
	}
}
