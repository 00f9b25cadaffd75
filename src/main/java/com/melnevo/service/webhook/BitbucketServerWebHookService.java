/*
 * Receives Bitbucket Server webhook POSTs, decodes the raw body to a string and dispatches on the
 * X-Event-Key header. Opened, modified, merged and declined pull request events reschedule
 * triggers for that pull request, and deleted ones remove it from the index. Ref changes
 * reschedule triggers for every pull request on each pushed ref, then for the repository as a
 * whole. Each handler deserializes the body with JsonUtils into the class its event needs, turns a
 * deserialization failure into a JAX-RS BadRequestException, and keys the repository as
 * 'projectkey/repos/slug' in lower case.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerChangeRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerMergeRequestUpdateTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to handle pull request and push events sent from a Bitbucket on-premise server.
 *
 */
@Path("api/bitbucket-server/web-hook")
public class BitbucketServerWebHookService extends GitManagementPlatformWebhookServiceBase {

	public BitbucketServerWebHookService() {
		super(BitbucketServerChangeRetriever.class);
	}

	/** Bitbucket server pull request status event. */
	private static final String PULL_REQUEST_STATUS_EVENT = "pr:modified";

	/** Bitbucket server pull request creation event. */
	private static final String PULL_REQUEST_CREATION_EVENT = "pr:opened";

	/** Bitbucket server pull request merge event. */
	private static final String PULL_REQUEST_MERGE_EVENT = "pr:merged";

	/** Bitbucket server pull request declined event. */
	private static final String PULL_REQUEST_DECLINED_EVENT = "pr:declined";

	/** Bitbucket server pull request deleted event. */
	private static final String PULL_REQUEST_DELETED_EVENT = "pr:deleted";

	/** Bitbucket server push event. */
	private static final String PUSH_EVENT = "repo:refs_changed";

	/**
	 * The body is taken as bytes rather than a typed object because push and pull request events
	 * deserialize into different classes, chosen only after the header is read.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the Bitbucket on-premise server.", description = "Handles the incoming requests from the Bitbucket on-premise server and processes the request body depending on the event. The events "
			+ "which are handled by the service are 'repo:refs_changed', 'pr:opened', 'pr:modified', 'pr:merged', 'pr:declined' and 'pr:deleted'.", tags = {
					"Voting Connectors" })
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHooks(@HeaderParam("X-Event-Key") String event, @RequestBody byte[] requestBody)
			throws StorageException {

		String queryContent = StringUtils.bytesToString(requestBody);

		// Merge and decline share the handler for open and modify, so closing a pull request
		// reschedules its triggers. Only 'pr:deleted' removes it, and unknown keys return 200 OK
		// with no work.
		switch (event) {
		case PUSH_EVENT:
			handleRepoPushEvent(queryContent);
			break;
		case PULL_REQUEST_CREATION_EVENT:
		case PULL_REQUEST_MERGE_EVENT:
		case PULL_REQUEST_STATUS_EVENT:
		case PULL_REQUEST_DECLINED_EVENT:
			handlePullRequestEvent(queryContent);
			break;
		case PULL_REQUEST_DELETED_EVENT:
			handleDeletePullRequestEvent(queryContent);
			break;
		default:
			break;
		}

		return Response.ok().build();
	}

	/** Handles pull request created, merged, declined and changed event. */
	private void handlePullRequestEvent(String payload) throws BadRequestException, StorageException {

		BitbucketPullRequestEvent pullRequestPayload;

		try {
			// A deserialization failure becomes BadRequestException with the parser's message, so
			// the caller gets a bad request instead of an internal error.
			pullRequestPayload = JsonUtils.deserializeFromJson(payload, BitbucketPullRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		// The key uses the target project key and the slug, lower-cased so it agrees with the push
		// handler; for example, project 'CORE' and slug 'Api' give 'core/repos/api'.
		String repositoryFullName = (pullRequestPayload.pullRequest.getTargetProjectKey() + "/repos/"
				+ pullRequestPayload.pullRequest.getRepoSlug()).toLowerCase();

		scheduleMergeRequestUpdateTriggers(repositoryFullName, pullRequestPayload.pullRequest.getId(),
				BitbucketServerMergeRequestUpdateTrigger.class);
	}

	/** Handles pull request deleted event. */
	private void handleDeletePullRequestEvent(String payload) throws BadRequestException, StorageException {

		BitbucketPullRequestEvent pullRequestPayload;

		try {
			pullRequestPayload = JsonUtils.deserializeFromJson(payload, BitbucketPullRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		String repositoryFullName = (pullRequestPayload.pullRequest.getTargetProjectKey() + "/repos/"
				+ pullRequestPayload.pullRequest.getRepoSlug()).toLowerCase();

		// The identifier is built exactly like the key in handlePullRequestEvent, so it addresses
		// the same entry that scheduling created.
		MergeRequestIdentifier identifier = new MergeRequestIdentifier(repositoryFullName,
				pullRequestPayload.pullRequest.getId());
		deleteMergeRequestsFromIndex(identifier);
	}

	/** Handles push event. */
	private void handleRepoPushEvent(String payload) throws BadRequestException, StorageException {
		BitbucketPushEvent pushPayload;

		try {
			pushPayload = JsonUtils.deserializeFromJson(payload, BitbucketPushEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		// The key has the same lower-cased form as in the pull request handlers, but is read from
		// the repository object of the push payload.
		String repositoryFullName = (pushPayload.repository.getProjectKey() + "/repos/"
				+ pushPayload.repository.getSlug()).toLowerCase();
		// Each changed ref gets its own call, so a push touching two branches schedules pull
		// request triggers once per refId.
		for (PushChangeDetails change : pushPayload.changes) {
			scheduleMergeRequestUpdateTriggersForAllPullRequests(repositoryFullName, change.refId,
					BitbucketServerMergeRequestUpdateTrigger.class);
		}
		// Repository-wide scheduling runs once after the loop, however many refs changed.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryFullName, getIndexLayer(), null);
	}

	/** Push event payload sent from Bitbucket. */
	private static class BitbucketPushEvent {

		/** Repository. */
		@JsonProperty("repository")
		private BitbucketInstallationRepositories.InstallationRepository repository;

		/** Changes made in a repository pushed by a user. */
		@JsonProperty("changes")
		private PushChangeDetails[] changes;
	}

	/** Push details. */
	private static class PushChangeDetails {

		/** Branch name on which push event has been fired. */
		@JsonProperty("refId")
		private String refId;
	}

	/** Pull request event payload sent from Bitbucket. */
	private static class BitbucketPullRequestEvent {

		/** See {@link BitbucketServerPullRequest.PullRequest}. */
		@JsonProperty("pullRequest")
		private BitbucketServerPullRequest.PullRequest pullRequest;
	}

}
