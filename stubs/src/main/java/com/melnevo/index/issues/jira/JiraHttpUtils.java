// Stand-in for the Jira client of the issue tracker connectors: it asks the configured server for its projects
// in the form of Jira's REST API (GET rest/api/2/project, a JSON list of objects with "key" and "name") and for the
// issues of a project (GET rest/api/2/search?jql=project=KEY: "issues" with "key" and the fields summary, status,
// assignee and parent) and for its fields (GET rest/api/2/field), and nothing else of Jira.
package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.core.core.SolmeRioException;

/** Calls of the REST API of a Jira server. */
public class JiraHttpUtils {

	/**
	 * Returns the names of the projects the user may see on the server, by project key, sorted by key. Warnings
	 * (projects without a name) are added to the list.
	 */
	public static Map<String, String> getProjectNamesByKey(List<String> warnings, String serverUri, String username,
			String password) throws BugTrackerException {
		String base = serverUri.endsWith("/") ? serverUri : serverUri + "/";
		try {
			Map<String, String> projects = new TreeMap<>();
			for (JsonNode project : get(base + "rest/api/2/project", username, password)) {
				if (!project.hasNonNull("name")) {
					warnings.add("Project " + project.path("key").asText() + " has no name.");
				}
				projects.put(project.path("key").asText(), project.path("name").asText());
			}
			return projects;
		} catch (IOException | IllegalArgumentException | SolmeRioException e) {
			throw new BugTrackerException("Could not read the projects of Jira at " + base + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BugTrackerException("Interrupted while asking Jira at " + base, e);
		}
	}

	/** Returns the names of the server's custom fields by field id (GET rest/api/2/field, those marked "custom"). */
	public static Map<String, String> getCustomFieldNamesById(String serverUri, String username, String password)
			throws BugTrackerException {
		String base = serverUri.endsWith("/") ? serverUri : serverUri + "/";
		try {
			Map<String, String> fields = new TreeMap<>();
			for (JsonNode field : get(base + "rest/api/2/field", username, password)) {
				if (field.path("custom").asBoolean()) {
					fields.put(field.path("id").asText(), field.path("name").asText());
				}
			}
			return fields;
		} catch (IOException | IllegalArgumentException | SolmeRioException e) {
			throw new BugTrackerException("Could not read the fields of Jira at " + base + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BugTrackerException("Interrupted while asking Jira at " + base, e);
		}
	}

	/** Returns the issues of the Jira project, with their links into the server. */
	public static List<MelnevoIssue> searchIssues(String serverUri, String username, String password,
			String projectKey) throws BugTrackerException {
		String base = serverUri.endsWith("/") ? serverUri : serverUri + "/";
		try {
			List<MelnevoIssue> issues = new ArrayList<>();
			for (JsonNode issue : get(base + "rest/api/2/search?maxResults=1000&jql="
					+ URLEncoder.encode("project=" + projectKey, StandardCharsets.UTF_8), username, password)
					.path("issues")) {
				JsonNode fields = issue.path("fields");
				String key = issue.path("key").asText();
				issues.add(new MelnevoIssue(key, fields.path("summary").asText(null),
						fields.path("status").path("name").asText(null), fields.path("assignee").path("name").asText(null),
						base + "browse/" + key, fields.path("parent").path("key").asText(null)));
			}
			return issues;
		} catch (IOException | IllegalArgumentException | SolmeRioException e) {
			throw new BugTrackerException("Could not read the issues of Jira at " + base + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BugTrackerException("Interrupted while asking Jira at " + base, e);
		}
	}

	/** Returns the JSON answer of a GET request to the URL, with HTTP Basic login if a user name is given. */
	private static JsonNode get(String url, String username, String password)
			throws IOException, InterruptedException, SolmeRioException, BugTrackerException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (username != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(),
				HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new BugTrackerException("Jira at " + url + " answered " + response.statusCode(), null);
		}
		return JsonUtils.deserializeFromJson(response.body(), JsonNode.class);
	}
}
