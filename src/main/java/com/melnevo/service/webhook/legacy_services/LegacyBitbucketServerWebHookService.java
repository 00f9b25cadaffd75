/*
 * Accepts POST requests at the old "bitbucket-server-hook" path and calls
 * BitbucketServerWebHookService.processWebHooks with the X-Event-Key header and the raw body. The
 * target is resolved through the injected ResourceContext, so it runs in this request with its own
 * injections in place, and its Response is returned unchanged.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.webhook.BitbucketServerWebHookService;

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
@Path("bitbucket-server-hook")
@Hidden
public class LegacyBitbucketServerWebHookService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	/**
	 * The body arrives as raw bytes and is not parsed here, so parsing for each event is left
	 * entirely to the target. event is null if the X-Event-Key header is missing.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the Bitbucket on-premise server.", description = "Handles the incoming requests from the Bitbucket on-premise server and processes the " +
			"request body depending on the event. The events which are handled by the service are 'repo:refs_changed', 'pr:opened', 'pr:modified', 'pr:merged', 'pr:declined' and 'pr:deleted'.")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHooks(
			@HeaderParam("X-Event-Key") String event, @RequestBody byte[] requestBody) throws StorageException {
		BitbucketServerWebHookService resource = resourceContext.getResource(BitbucketServerWebHookService.class);
		// A StorageException from the target propagates to the container unchanged.
		return resource.processWebHooks(event, requestBody);
	}

}
