/*
 * Receives GitLab webhook POSTs without a login, dispatches on the X-Gitlab-Event header, and
 * turns push and merge request payloads into scheduled work. A push event is reduced to its
 * repository's HTTP clone URL and handed to the repository update utilities. A merge request event
 * passes the project URL, the namespaced path and the request's iid to the inherited scheduler.
 * That scheduler reaches only projects whose triggers use the GitLab change retriever. The nested
 * classes only serve as Jackson targets for the few payload fields that are read.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.gitlab.GitLabChangeRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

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
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/gitlab/web-hook")
public class GitLabWebHookService extends GitManagementPlatformWebhookServiceBase {

	public GitLabWebHookService() {
		super(GitLabChangeRetriever.class);
	}

	/** Processes the web hook payload. */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitLab server.", description = """
			Handles the incoming requests from the GitLab server and processes the request body depending on the \
			event. The events which are handled by the service are 'Push Hook' and 'Merge Request Hook'.""", tags = "Voting Connectors")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHook(
			@HeaderParam("X-Gitlab-Event") String event,
			@RequestBody byte[] requestBody)
			throws StorageException {
		// A missing or empty event header is rejected with 400 before the body is decoded.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}
		String queryContent = StringUtils.bytesToString(requestBody);
		// Header values are matched exactly, so any other spelling or case falls through to the
		// default branch.
		switch (event) {
			case "Push Hook" -> handlePushEvent(queryContent);
			case "Merge Request Hook" -> handleMergeRequestEvent(queryContent);
			default -> {
				// Ignore other kinds of events
			}
		}
		// Handled and ignored events both answer 200, including when no project matched the
		// repository.
		return Response.ok().build();
	}

	private void handlePushEvent(String content) throws StorageException, BadRequestException {
		GitLabPushEvent pushEvent;
		try {
			pushEvent = JsonUtils.deserializeFromJsonWithNullCheck(content, GitLabPushEvent.class);
		} catch (SolmeRioException e) {
			// Malformed JSON, or anything the null-checking deserializer rejects, becomes a 400
			// that carries the parser's message.
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		// Only repository.git_http_url is used here, and the project field is parsed but not read.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(
				pushEvent.repository.gitHttpUrl, getIndexLayer(), null
		);
	}

	private void handleMergeRequestEvent(String content) throws StorageException, BadRequestException {
		GitLabMergeRequestEvent mergeRequestEvent;
		try {
			mergeRequestEvent = JsonUtils.deserializeFromJsonWithNullCheck(content, GitLabMergeRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}
		// git_http_url selects the matching projects, while path_with_namespace and the
		// project-scoped iid form the merge request identifier stored in the job parameter.
		scheduleMergeRequestUpdateTriggers(
				mergeRequestEvent.project.gitHttpUrl,
				mergeRequestEvent.project.pathWithNamespace,
				mergeRequestEvent.objectAttributes.iid,
				GitLabMergeRequestUpdateTrigger.class
		);
	}

	@SuppressWarnings("unused")
	private static class GitLabPushEvent {

		@JsonProperty("project")
		private GitLabProject project;

		@JsonProperty("repository")
		private GitLabRepository repository;
	}

	@SuppressWarnings("unused")
	private static class GitLabRepository {
		@JsonProperty("git_http_url")
		private String gitHttpUrl;
	}

	@SuppressWarnings("unused")
	private static class GitLabMergeRequestEvent {

		@JsonProperty("project")
		private GitLabProject project;

		@JsonProperty("object_attributes")
		private GitLabObjectAttributes objectAttributes;
	}

	@SuppressWarnings("unused")
	private static class GitLabProject {

		@JsonProperty("path_with_namespace")
		private String pathWithNamespace;

		@JsonProperty("git_http_url")
		private String gitHttpUrl;
	}

	@SuppressWarnings("unused")
	private static class GitLabObjectAttributes {
		/**
		 * A primitive, so a payload without iid leaves it at 0 instead of null.
		 */
		@JsonProperty("iid")
		private long iid;
	}
}
