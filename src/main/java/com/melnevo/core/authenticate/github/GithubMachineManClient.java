/*
 * Calls GitHub's REST API in three roles, each with a different Authorization header built for
 * call. The app itself uses Basic auth with its client id and secret, an installation uses a
 * cached token, and a user uses an OAuth token. getInstallationRepositories tries the cached token
 * first; after a 401 it fetches and stores a new one and tries once more. Answers are parsed into
 * DTOs, and every failure surfaces as ServiceCallException.
 */
package com.melnevo.core.authenticate.github;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepositories;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Talks to GitHub's REST API as the GitHub app ("machine man"): the app authenticates with its client id and secret,
 * an installation with the access token the app gets for it (kept in the {@link AccessTokenIndex} by installation
 * id and renewed when GitHub refuses it), a user with the user's OAuth token.
 */
public class GithubMachineManClient {

	/** The HTTP client. */
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
			.build();

	/** The application. */
	private final GitHubApplicationDescription description;

	/** The access tokens of the installations. */
	private final AccessTokenIndex accessTokenIndex;

	/** Constructor. */
	public GithubMachineManClient(GitHubApplicationDescription description, AccessTokenIndex accessTokenIndex) {
		this.description = description;
		this.accessTokenIndex = accessTokenIndex;
	}

	/** Returns the installations of the app that the user of the OAuth token may access. */
	public List<Installation> getUserInstallations(String oAuthToken) throws ServiceCallException {
		// The user endpoint wraps the list in an installations field, so only that field is
		// reserialized and parsed.
		JsonNode answer = call("GET", "/user/installations", "token " + oAuthToken);
		return read(answer.path("installations").toString(), Installation[].class);
	}

	/** Returns all installations of the app. */
	public List<Installation> getAppInstallations() throws ServiceCallException {
		// The app endpoint answers with a bare array, which is parsed as it comes.
		return read(call("GET", "/app/installations", getAppAuthorization()).toString(), Installation[].class);
	}

	/** Returns the repositories that the installation may access. */
	public InstallationRepositories getInstallationRepositories(long installationId)
			throws StorageException, ServiceCallException {
		// Tokens are keyed by the decimal installation id; for example, 42 gives "42".
		String key = String.valueOf(installationId);
		String token = accessTokenIndex.getValue(key);
		if (token != null) {
			try {
				return readObject(call("GET", "/installation/repositories", "token " + token));
			} catch (ServiceCallException e) {
				// Only a 401 marks the cached token as stale; any other failure is rethrown
				// without renewing the token.
				if (e.getStatusCode() != 401) {
					throw e;
				}
			}
		}
		// Reached when no token was cached or the cached one got a 401; the app's own credentials
		// request a new installation token.
		token = call("POST", "/app/installations/" + installationId + "/access_tokens", getAppAuthorization())
				.path("token").asText();
		// Stored before it is used, so later calls reuse it; a failure of the call below is not
		// retried.
		accessTokenIndex.setValue(key, token);
		return readObject(call("GET", "/installation/repositories", "token " + token));
	}

	/** Returns the authorization of the app itself. */
	private String getAppAuthorization() {
		// For example, client id "id" and secret "s" send "id:s" in Base64 as the Basic
		// credentials.
		return "Basic " + Base64.getEncoder().encodeToString(
				(description.clientId + ":" + description.clientSecret).getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the address of the REST API: api.github.com for github.com, else /api/v3 on the server. */
	private String getApiUrl() {
		String url = StringUtils.stripSuffix(description.url, "/");
		if (URI.create(url).getHost().equalsIgnoreCase("github.com")) {
			return "https://api.github.com";
		}
		return url + "/api/v3";
	}

	/** Calls the REST API and returns the answer; throws with GitHub's message and status if it fails. */
	private JsonNode call(String method, String path, String authorization) throws ServiceCallException {
		// The path is appended as given, and every call sends an empty body, including the POST
		// that requests tokens.
		HttpRequest request = HttpRequest.newBuilder(URI.create(getApiUrl() + path))
				.header("Accept", "application/vnd.github+json").header("Authorization", authorization)
				.method(method, HttpRequest.BodyPublishers.noBody()).build();
		try {
			HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
			JsonNode answer = JsonUtils.deserializeFromJson(response.body(), JsonNode.class);
			// Any 2xx status counts as success; any other status throws with GitHub's message
			// field and the status code, which getInstallationRepositories reads to detect a 401.
			if (response.statusCode() / 100 != 2) {
				throw new ServiceCallException("GitHub answered " + response.statusCode() + ": "
						+ answer.path("message").asText(), null, response.statusCode());
			}
			return answer;
		} catch (IOException | SolmeRioException e) {
			throw new ServiceCallException("Could not reach GitHub: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before wrapping.
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Interrupted while talking to GitHub", e);
		}
	}

	/** Reads the repositories of an installation. */
	private static InstallationRepositories readObject(JsonNode answer) throws ServiceCallException {
		try {
			// The JSON tree is written back to text and parsed again into the DTO.
			return JsonUtils.deserializeFromJson(answer.toString(), InstallationRepositories.class);
		} catch (SolmeRioException e) {
			throw new ServiceCallException("Unexpected answer of GitHub: " + e.getMessage(), e);
		}
	}

	/** Reads a JSON array. */
	private static <T> List<T> read(String json, Class<T[]> type) throws ServiceCallException {
		try {
			// The array is copied into an ArrayList, so callers get a mutable list.
			return new ArrayList<>(List.of(JsonUtils.deserializeFromJson(json, type)));
		} catch (SolmeRioException e) {
			throw new ServiceCallException("Unexpected answer of GitHub: " + e.getMessage(), e);
		}
	}
}
