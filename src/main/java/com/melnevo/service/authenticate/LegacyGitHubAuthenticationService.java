/*
 * Keeps the older github-oauth path working by handing each request to
 * GitHubAuthenticationService, while staying hidden from the generated API documentation.
 */
package com.melnevo.service.authenticate;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.error.ServiceException;

/** Handles the redirection when authenticating through Github OAuth. */
@Path("github-oauth")
@Hidden
public class LegacyGitHubAuthenticationService
		extends ApiBase {

	/**
	 * Injected by JAX-RS; used to obtain the resource below with its own injection performed,
	 * rather than constructing it directly.
	 */
	@Context
	private ResourceContext resourceContext;

	@GET
	@Operation(summary = "Handles the redirection of the GitHub OAuth authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist.")
	@RequiresNoLogin
	public Response process(@Parameter(description = "The authentication code from GitHub.") @QueryParam("code") String code,
			@Parameter(description = "The state that was passed to GitHub.") @QueryParam("state") String state)
			throws ServiceException, StorageException {
		GitHubAuthenticationService resource = resourceContext.getResource(GitHubAuthenticationService.class);
		// Code and state are passed unchanged, so redirect handling and errors match the
		// api/github/oauth path; code is not marked required here.
		return resource.authenticate(code, state);
	}
}
