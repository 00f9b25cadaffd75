/*
 * Accepts POST requests at the old "github-hook" path and passes the event header, signature
 * header and raw body to GitHubApplicationWebHookService.processWebHook. The target comes from the
 * injected ResourceContext, so it is fully injected and runs within this same request. Its
 * Response is returned unchanged, and no HTTP redirect is involved.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.webhook.GitHubApplicationWebHookService;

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
import org.solmerio.engine.service.error.ServiceException;

/**
 * Class for the legacy Service needed to redirect the incoming request from the old web hooks to the new endpoint. This is needed to support both
 * the URLs.
 */
@Path("github-hook")
@Hidden
public class LegacyGitHubApplicationWebHookService extends ApiBase {

	/**
	 * Set by JAX-RS injection and used only to resolve the target resource with its
	 * container-managed fields set.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * The body is kept as raw bytes so it reaches the target byte for byte as sent, which matters
	 * when checking X-Hub-Signature, a hash over the exact body. Either header parameter is null
	 * when its header is missing.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitHub app.", description = "Handles the incoming requests from the GitHub app and processes the request body depending on the " +
			"event. The events which are handled by the service are 'ping', 'installation', 'pull_request' and 'push'.")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHook(
			@HeaderParam("X-GitHub-Event") String event, @HeaderParam("X-Hub-Signature") String signature,
			@RequestBody byte[] requestBody) throws ServiceException, StorageException {
		GitHubApplicationWebHookService resource = resourceContext.getResource(GitHubApplicationWebHookService.class);
		// Arguments are forwarded in the target's order (event, signature, body); ServiceException
		// and StorageException propagate unchanged.
		return resource.processWebHook(event, signature, requestBody);
	}

}
