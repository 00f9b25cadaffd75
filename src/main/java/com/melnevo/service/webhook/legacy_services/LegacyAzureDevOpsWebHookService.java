/*
 * Accepts POST requests at the "azure-devops-hook" path and hands each one to
 * AzureDevOpsWebHookService.processWebHooks, returning that method's Response as it is. No HTTP
 * redirect is sent. The target resource is obtained through the injected JAX-RS ResourceContext
 * and called within the same request. The @Hidden annotation keeps the path out of the generated
 * OpenAPI description.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.webhook.AzureDevOpsWebHookService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Class for the legacy Service needed to redirect the incoming request from the old web hooks to the new web hook endpoint. This is needed to support
 * both the URLs.
 */
@Path("azure-devops-hook")
@Hidden
public class LegacyAzureDevOpsWebHookService extends ApiBase {

	@Context
	private ResourceContext resourceContext;

	@POST
	@Operation(summary = "Handles the incoming requests from Azure DevOps Services and Server.", description = "Handles the incoming requests from the Bitbucket on-premise server and processes the request body depending on the event. The events which are handled by the service are 'git.push', 'git.pullrequest.created' and 'git.pullrequest.updated'.")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHooks(
			@RequestBody AzureDevOpsWebHookService.WebHookPayload payload
	) throws ServiceException {
		AzureDevOpsWebHookService resource = resourceContext.getResource(AzureDevOpsWebHookService.class);
		// The target's Response and any ServiceException pass straight through, so callers of the
		// old path see exactly what the new path returns.
		return resource.processWebHooks(payload);
	}
}
