/*
 * Keeps three old Bitbucket Cloud paths under "bitbucket-app" working: "installed", "uninstalled"
 * and "web-hook". Each handler resolves BitbucketCloudRequestsService through the injected
 * ResourceContext and calls that class's method of the same name with the same arguments. It
 * returns the result unchanged and does no processing of its own. Because the call stays inside
 * the current request, no HTTP redirect is sent and the sender never sees a new URL.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.service.webhook.BitbucketCloudRequestsService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;

/**
 * Family of services needed to redirect the incoming request from the old web hooks to the new web hook endpoint.
 * This is needed to support both the URLs.
 */
@Path("bitbucket-app")
@Hidden
public class LegacyBitbucketCloudRequestsService extends ApiBase {

	/**
	 * Filled in by JAX-RS for each resource instance; all three handlers rely on it to build the
	 * target with its injections applied.
	 */
	@Context
	private ResourceContext resourceContext;

	@POST
	@Path("installed")
	@Operation(summary = "Installs the Bitbucket Cloud app.", description = "Handles the incoming request from the Bitbucket cloud for installing the app and adds the installation in the index.")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response handleInstallationEvent(
			@RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload
	) throws SolmeRioException {
		// The target is resolved on every call instead of being cached in a field, so each request
		// gets an instance prepared by the container.
		BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
		return resource.handleInstallationEvent(installationPayload);
	}

	/**
	 * Takes the same BitbucketInstallation payload type as the install handler, so both old paths
	 * accept identical JSON shapes.
	 */
	@POST
	@Path("uninstalled")
	@Operation(summary = "Un-installs the Bitbucket Cloud app.", description = "Handles the incoming request from the Bitbucket cloud for un-installing the app and removes the installation from" +
			" the index.")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response handleUninstallationEvent(
			@RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload
	) throws SolmeRioException {
		BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
		// Whatever Response or SolmeRioException the target produces is handed back without
		// change.
		return resource.handleUninstallationEvent(installationPayload);
	}

	/**
	 * The body is always deserialized into UpdatedPullRequestData, whatever the X-Event-Key value
	 * is. eventKey is null when that header is absent. The full HttpHeaders are forwarded as well,
	 * so the target can read headers other than the event key.
	 */
	@POST
	@Path("web-hook")
	@Operation(summary = "Handles the incoming requests from the Bitbucket Cloud web hooks.", description = "Handles the incoming requests from the Bitbucket cloud web hooks and processes the request body " +
			"depending on the event. The events which are handled by the service are 'repo:push', 'pullrequest:created', 'pullrequest:updated' and 'pullrequest:fulfilled'.")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHookEvent(
			@HeaderParam("X-Event-Key") String eventKey, @Context HttpHeaders headers,
			@RequestBody BitbucketPullRequest.UpdatedPullRequestData pullRequestData) throws SolmeRioException {
		BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
		// The three values are passed in the same order the target method declares them.
		return resource.processWebHookEvent(eventKey, headers, pullRequestData);
	}
}
