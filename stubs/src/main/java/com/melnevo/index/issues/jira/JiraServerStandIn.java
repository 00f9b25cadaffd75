// Stand-in for a Jira server, on this machine: the part of Jira's REST API that the Jira client uses (its projects,
// and the search of a project's issues with "jql=project=KEY"), served from a small configured file of issues that
// is read on each request, so that edits show as changes of the issues.
package com.melnevo.index.issues.jira;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.solmerio.engine.commons.util.JsonUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves from configuration: "jira.port", "jira.issues" (a file with one issue a line,
 * "KEY-1|status|assignee|parent key|summary", empty fields for none), "jira.custom-fields" (e.g.
 * "customfield_1=Team,customfield_2=Points") and, if given, "jira.username" and "jira.password" that the
 * project and issue requests must log in with (HTTP Basic).
 */
public class JiraServerStandIn {

	/** The settings. */
	private final Properties properties;

	/** The HTTP server. */
	private final HttpServer server;

	/** Starts the server as configured; {@link #stop()} ends it. */
	public JiraServerStandIn(Properties properties) throws IOException {
		this.properties = properties;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(properties.getProperty("jira.port"))), 0);
		server.createContext("/rest/api/2/project", exchange -> answer(exchange, false));
		server.createContext("/rest/api/2/search", exchange -> answer(exchange, true));
		server.createContext("/rest/api/2/field", this::answerFields);
		server.start();
	}

	/** Stops the server. */
	public void stop() {
		server.stop(0);
	}

	/** Answers with the projects, or with the issues of the project that the query names. */
	private void answer(HttpExchange exchange, boolean search) throws IOException {
		String expected = properties.getProperty("jira.username") + ":" + properties.getProperty("jira.password");
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (properties.getProperty("jira.username") != null && !("Basic " + Base64.getEncoder()
				.encodeToString(expected.getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
			respond(exchange, 401, "{\"errorMessages\":[\"Login required\"]}");
			return;
		}
		List<String[]> issues = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of(properties.getProperty("jira.issues")))) {
			String[] parts = line.split("\\|", 5);
			if (parts.length == 5) {
				issues.add(parts);
			}
		}
		if (!search) {
			List<Map<String, String>> projects = new ArrayList<>();
			for (String key : new TreeSet<>(issues.stream().map(issue -> issue[0].replaceFirst("-\\d+$", "")).toList())) {
				// The project list is made from the issue keys in the file, so a project without
				// issues is missing, and each project's name is its key, unlike Jira, where a
				// project has a name of its own.
				projects.add(Map.of("key", key, "name", key));
			}
			respond(exchange, 200, JsonUtils.serializeToJSON(projects));
			return;
		}
		String query = exchange.getRequestURI().getRawQuery();
		String project = "";
		// Only a jql of the form project=KEY is understood, and startAt and maxResults are
		// ignored; with no jql the key stays empty, unlike Jira, which then searches all issues.
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (parameter.startsWith("jql=")) {
				project = URLDecoder.decode(parameter.substring(4), StandardCharsets.UTF_8).replaceFirst("^project\\s*=\\s*", "");
			}
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (String[] issue : issues) {
			if (issue[0].startsWith(project + "-")) {
				Map<String, Object> fields = new LinkedHashMap<>();
				fields.put("summary", issue[4]);
				fields.put("status", Map.of("name", issue[1]));
				fields.put("assignee", issue[2].isEmpty() ? null : Map.of("name", issue[2]));
				if (!issue[3].isEmpty()) {
					fields.put("parent", Map.of("key", issue[3]));
				}
				found.add(Map.of("key", issue[0], "fields", fields));
			}
		}
		// All matches come in one answer with only total and issues, unlike Jira, which pages
		// search results and also sends startAt and maxResults.
		respond(exchange, 200, JsonUtils.serializeToJSON(Map.of("total", found.size(), "issues", found)));
	}

	/** Answers with the built-in fields and the configured custom fields. */
	private void answerFields(HttpExchange exchange) throws IOException {
		List<Map<String, Object>> fields = new ArrayList<>();
		fields.add(Map.of("id", "summary", "name", "Summary", "custom", false));
		for (String field : properties.getProperty("jira.custom-fields", "").split(",")) {
			String[] parts = field.split("=", 2);
			if (parts.length == 2) {
				fields.add(Map.of("id", parts[0], "name", parts[1], "custom", true));
			}
		}
		respond(exchange, 200, JsonUtils.serializeToJSON(fields));
	}

	/** Sends the JSON answer. */
	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}

	/** Starts the server with the properties file given as the only argument. */
	public static void main(String[] args) throws IOException {
		Properties properties = new Properties();
		try (InputStream input = new FileInputStream(args[0])) {
			properties.load(input);
		}
		new JiraServerStandIn(properties);
		System.out.println("Jira stand-in listening on port " + properties.getProperty("jira.port"));
	}
}
