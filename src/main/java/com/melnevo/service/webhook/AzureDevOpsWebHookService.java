/*
 * Receives Azure DevOps service hook POSTs as JSON, which Jackson maps into the nested
 * WebHookPayload, Resource and Message classes, and dispatches on the event type. Push events
 * schedule the affected triggers for the repository keyed as project name, slash, repository name.
 * Pull request creation and update events schedule merge request update triggers for that
 * repository and pull request id, unless the request is abandoned or the message text reports an
 * edit. A StorageException raised while scheduling reaches the caller as a BadRequestException.
 * Every other path, unknown event types included, answers 200 OK.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.tfs.IRepositoryRestClient;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitChangeRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitMergeRequestUpdateTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Service to handle pull request and push events sent from Azure DevOps Services and Server.
 *
 */
@Path("api/azure-devops-git/web-hook")
public class AzureDevOpsWebHookService extends GitManagementPlatformWebhookServiceBase {

	public AzureDevOpsWebHookService() {
		super(AzureDevOpsGitChangeRetriever.class);
	}

	/** Azure DevOps pull request status event. */
	private static final String PULL_REQUEST_STATUS_EVENT = "git.pullrequest.updated";

	/** Azure DevOps pull request creation event. */
	private static final String PULL_REQUEST_CREATION_EVENT = "git.pullrequest.created";

	/** Azure DevOps push event. */
	private static final String PUSH_EVENT = "git.push";

	/** Azure DevOps pull request has been updated event message. */
	private static final Pattern PULL_REQUEST_DESCRIPTION_UPDATED_MESSAGE_REGEX = Pattern
			.compile("^.+updated\\spull\\srequest.+", Pattern.DOTALL);

	/**
	 * No login is required, so the request body alone decides what gets scheduled; any event type
	 * not matched below falls to the default branch and still returns 200 OK.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from Azure DevOps Services and Server.", description = "Handles the incoming requests from the Bitbucket on-premise server and processes the request body depending on the event. The events "
			+ "which are handled by the service are 'git.push', 'git.pullrequest.created' and 'git.pullrequest.updated'.", tags = {
					"Voting Connectors" })
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHooks(@RequestBody WebHookPayload payload) throws ServiceException {
		try {
			// Matching is exact and case-sensitive, and creation and update share one handler, so
			// any other event string is acknowledged without work.
			switch (payload.eventType) {
			case PUSH_EVENT:
				handlePushEvent(payload);
				break;
			case PULL_REQUEST_CREATION_EVENT:
			case PULL_REQUEST_STATUS_EVENT:
				handlePullRequestEvent(payload);
				break;
			default:
				break;
			}
		} catch (StorageException e) {
			// StorageException is not a service error type, so it is wrapped into
			// BadRequestException, keeping its message and cause.
			throw new BadRequestException(e.getMessage(), e);
		}

		return Response.ok().build();
	}

	private void handlePushEvent(WebHookPayload payload) throws StorageException {
		// The key is project name, a slash, then repository name, with case kept as received; for
		// example, project 'Core' and repository 'api' give 'Core/api'. The pull request handler
		// builds the same form, so both paths address the same repository.
		String repositoryFullName = payload.resource.repository.getProjectName() + "/"
				+ payload.resource.repository.getName();
		// The index layer is reached through the base class's service info, and null is passed as
		// the last argument.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryFullName, getServiceInfo().getIndexLayer(),
				null);
	}

	/** Handles pull request updated or creation event. */
	private void handlePullRequestEvent(WebHookPayload content) throws StorageException {
		// Because the literal is on the left, a missing status (the field is nullable) falls
		// through to normal handling instead of failing.
		if ("abandoned".equals(content.resource.status)) {
			// We skip handling abandoned pull requests
			return;
		}

		// The pattern needs at least one character before and after 'updated pull request', with
		// single whitespace characters between the words. DOTALL lets the surrounding parts span
		// line breaks, so a multi-line message still matches as a whole.
		if (PULL_REQUEST_DESCRIPTION_UPDATED_MESSAGE_REGEX.matcher(content.message.text).matches()) {
			// Azure DevOps fires the pull request update event also when the description is changed.
			// We want to avoid repeatedly scanning the same pull request in case the description is adjusted,
			// so we skip handling this event by checking the message.
			return;
		}

		String repositoryFullName = content.resource.repository.getProjectName() + "/"
				+ content.resource.repository.getName();

		// The repository key, the int pull request id and the Azure DevOps trigger type go to the
		// inherited helper, which does the scheduling.
		scheduleMergeRequestUpdateTriggers(repositoryFullName, content.resource.pullRequestId,
				AzureDevOpsGitMergeRequestUpdateTrigger.class);
	}

	/** Payload sent from Azure DevOps. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class WebHookPayload {

		/** Type of the event that was fired. */
		@JsonProperty("eventType")
		private String eventType;

		/** See {@link Message}. */
		@JsonProperty("message")
		private Message message;

		/** See {@link Resource}. */
		@JsonProperty("resource")
		private Resource resource;
	}

	/** Details about the Azure DevOps pull request. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Resource {

		/** Repository in which the pull request has been created. */
		@JsonProperty("repository")
		private IRepositoryRestClient.Repository repository;

		/** Pull request identifier. */
		@JsonProperty("pullRequestId")
		private int pullRequestId;

		/** Status of the pull request. */
		@JsonProperty("status")
		@Nullable
		private String status;
	}

	/** Details about the action done in Azure DevOps. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Message {

		/** Message that get fired whenever an action get done in Azure DevOps. */
		@JsonProperty("text")
		private String text;
	}
}
