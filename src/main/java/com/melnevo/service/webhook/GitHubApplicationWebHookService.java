/*
 * Receives GitHub App webhook POSTs. The X-GitHub-Event header names the event, and
 * X-Hub-Signature carries an HMAC-SHA1 of the body. A missing event header is rejected and 'ping'
 * is answered at once. Every other request has its signature checked against the application's
 * webhook secret before processEvent routes it. Installation events maintain the installation
 * index, relevant pull request actions and pushes schedule update triggers, and revoked app
 * authorizations remove the sender's OAuth token. Any SolmeRioException from deserialization or
 * index access surfaces as BadRequestException.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.User;

/**
 * Service to handle pull request and push events sent from a GitHub app.
 *
 */
@Path("api/github/web-hook")
public class GitHubApplicationWebHookService extends GitHubServiceBase {

	/** Pull request event actions for which triggers should be scheduled. */
	private static final Set<String> RELEVANT_PULL_REQUEST_ACTIONS = CollectionUtils.asHashSet("synchronize", "edited",
			"opened", "reopened", "closed");

	@POST
	@Operation(summary = "Handles the incoming requests from the GitHub app.", description = "Handles the incoming requests from the GitHub app and processes the request body depending on the event. The events "
			+ "which are handled by the service are 'ping', 'installation', 'pull_request' and 'push'.", tags = {
					"Voting Connectors" })
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHook(@HeaderParam("X-GitHub-Event") String event,
			@HeaderParam("X-Hub-Signature") String signature, @RequestBody byte[] requestBody)
			throws ServiceException, StorageException {
		// The header is checked before anything else, since the switch in processEvent would throw
		// on a null string.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}

		// Ping returns before the body is decoded and before any signature check.
		if (event.equals("ping")) {
			return Response.ok().build();
		}

		String queryContent = StringUtils.bytesToString(requestBody);

		// Verification precedes processing, so a failed check throws before any index is opened or
		// changed.
		checkSignature(queryContent, event, signature);

		try {
			return processEvent(event, queryContent);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	/** Checks if the query payload content signature is valid. */
	private void checkSignature(String queryContent, String event, String signature) throws ServiceException,
			StorageException {
		GitHubApplicationDescription description = openApplicationDescription();

		// When the application has no webhook secret configured, no signature is expected and the
		// method returns without comparing.
		if (StringUtils.isEmpty(description.webhookSecret)) {
			return;
		}

		if (StringUtils.isEmpty(signature)) {
			getLogger().error("Received GitHub request without signature: " + event);
			throw new BadRequestException("Missing signature!");
		}

		// The digest is HMAC-SHA1 over the trimmed body, keyed by the secret and rendered as
		// lowercase hex.
		String digestedQueryContent = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, description.webhookSecret)
				.hmacHex(queryContent.trim());

		String sha1 = "sha1=" + digestedQueryContent;

		// The expected value is 'sha1=' followed by 40 hex characters. String.equals makes the
		// comparison exact, including letter case.
		if (!sha1.equals(signature)) {
			getLogger().error("Received GitHub request with invalid signature: " + event);
			throw new BadRequestException("Invalid signature!");
		}
	}

	/** Processes the incoming request. */
	private Response processEvent(String event, String payload) throws SolmeRioException {
		// Any other event name is acknowledged with 200 OK and no action.
		switch (event) {
		case "installation":
			return handleInstallationEvent(payload);
		case "pull_request":
			return handlePullRequestEvent(payload);
		case "push":
			return handlePushEvent(payload);
		case "github_app_authorization":
			return handleGitHubAppAuthorizationEvent(payload);
		default:
			return Response.ok().build();
		}
	}

	/** Installation event handle which stores installations in the global index. */
	private Response handleInstallationEvent(String payload) throws SolmeRioException {
		InstallationEventPayload installationPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				InstallationEventPayload.class);

		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class, null);
		// Only 'created' and 'deleted' change the index. Adding records the account name with the
		// installation id, while removal uses the account name alone.
		switch (installationPayload.action) {
		case "created":
			installationIndex.addInstallation(installationPayload.installation.getAccountName(),
					installationPayload.installation.getId());
			break;
		case "deleted":
			installationIndex.removeInstallation(installationPayload.installation.getAccountName());
			break;
		default:
			break;
		}

		return Response.ok().build();
	}

	/** Pull request event handle. */
	private Response handlePullRequestEvent(String payload) throws SolmeRioException {
		PullRequestEventPayload pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				PullRequestEventPayload.class);

		// Any action string outside the set is ignored. 'closed' is included, so closing a pull
		// request also reschedules its triggers.
		if (RELEVANT_PULL_REQUEST_ACTIONS.contains(pullRequestPayload.action)) {
			// The clone URL and the full name both go to the helper from GitHubServiceBase, with
			// the pull request number as the id.
			scheduleMergeRequestUpdateTriggers(pullRequestPayload.repository.cloneUrl,
					pullRequestPayload.repository.fullName, pullRequestPayload.number,
					GitHubMergeRequestUpdateTrigger.class);
		}

		return Response.ok().build();
	}

	/** Push event handle. */
	private Response handlePushEvent(String payload) throws SolmeRioException {
		PushEventPayload pushPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				PushEventPayload.class);

		// Pushes identify the repository by its clone URL alone, not by its full name.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(pushPayload.repository.cloneUrl, getIndexLayer(),
				null);

		return Response.ok().build();
	}

	/** Handles auth events send by the app, for token revocation. */
	private Response handleGitHubAppAuthorizationEvent(String payload) throws SolmeRioException {
		GitHubAppAuthorizationEventPayload authPayload = JsonUtils
				.deserializeFromJsonWithNullCheck(payload, GitHubAppAuthorizationEventPayload.class);

		// The login is read before the action is checked, so it is read for every authorization
		// event, revoked or not.
		String userName = authPayload.sender.getLogin();

		OAuthTokenIndex oAuthTokenIndex = openGlobalIndex(OAuthTokenIndex.class, null);
		if ("revoked".equals(authPayload.action)) {
			// Only 'revoked' removes a token. The key is the login in lower case, so 'SomeUser'
			// becomes 'someuser'.
			oAuthTokenIndex.removeToken(userName.toLowerCase());
		}

		return Response.ok().build();
	}

	/**
	 * Carries the installation action and the installation whose account name and id feed the
	 * installation index.
	 */
	private static class InstallationEventPayload {

		/** Action of the installation event, e.g. created or deleted. */
		@JsonProperty("action")
		private String action;

		/** See {@link Installation#getAccountName()} and {@link Installation#getId()}. */
		@JsonProperty("installation")
		private Installation installation;
	}

	/**
	 * The pull request number is a long read from the top-level 'number' field and passed on as
	 * the pull request id.
	 */
	private static class PullRequestEventPayload {

		/** See {@link InstallationEventPayload#action}. */
		@JsonProperty("action")
		private String action;

		/** Number of the pull request. */
		@JsonProperty("number")
		private long number;

		/** See {@link RepositoryPayload}. */
		@JsonProperty("repository")
		private RepositoryPayload repository;

	}

	/**
	 * Push events need only the repository, whose clone URL keys the scheduling.
	 */
	private static class PushEventPayload {

		/** See {@link RepositoryPayload}. */
		@JsonProperty("repository")
		private RepositoryPayload repository;
	}

	/**
	 * Shared by pull request and push payloads, and maps GitHub's snake_case 'full_name' and
	 * 'clone_url' fields.
	 */
	private static class RepositoryPayload {

		/** Full name of the repository. */
		@JsonProperty("full_name")
		private String fullName;

		/** Clone URL of the repository. */
		@JsonProperty("clone_url")
		private String cloneUrl;
	}

	/**
	 * The sender is read into the egit User type, whose login names the token to remove.
	 */
	private static class GitHubAppAuthorizationEventPayload {

		/** See {@link InstallationEventPayload#action}. */
		@JsonProperty("action")
		private String action;

		/** User that sent the event. */
		@JsonProperty("sender")
		private User sender;

	}

}
