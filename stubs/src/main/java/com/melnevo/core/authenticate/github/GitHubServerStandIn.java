// Stand-in for the GitHub server in the OAuth login: its authorization page (a user logs in with login and
// password), the exchange of the code for an access token, and the REST API's "current user". It serves the
// users of a small configured file, on this machine; codes are single-use and tokens are random. For the GitHub
// app it serves the installations, repositories and issues of three more files and the installations' access
// tokens; a repository's clone location is a local Git repository.
package com.melnevo.core.authenticate.github;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Serves from configuration: "github.port", "github.users" (a file with one user a line,
 * "login:password:name:email"), "github.client-id", "github.client-secret" and "github.redirect-url" (the
 * server's OAuth callback). POST /login/oauth/authorize with the form fields login, password, client_id and
 * state redirects to the callback with a code; POST /login/oauth/access_token exchanges it; GET /api/v3/user
 * answers for a token. Optional "github.installations" (a file with one installation a line,
 * "id:account:member,member", the logins besides the account's own that may see it) and "github.repositories"
 * (one repository a line, "account/name:location:default branch:description") feed GET /api/v3/user/installations
 * (for a user's token), GET /api/v3/app/installations and POST /api/v3/app/installations/ID/access_tokens (for the
 * app's client id and secret as basic authentication) and GET /api/v3/installation/repositories (for an
 * installation's token); optional "github.issues" (one issue a line, "account/name:number:state:title") feeds
 * GET /api/v3/repos/ACCOUNT/NAME/issues (for a user's token), and a repository named there has its issues enabled.
 */
public class GitHubServerStandIn {

	/** The users: login to password, name and email. */
	private final Map<String, String[]> users = new HashMap<>();

	/** The settings. */
	private final Properties properties;

	/** The logins by code not yet exchanged. */
	private final Map<String, String> loginsByCode = new ConcurrentHashMap<>();

	/** The logins by access token. */
	private final Map<String, String> loginsByToken = new ConcurrentHashMap<>();

	/** The installations: id to account and the logins that may see it. */
	private final Map<String, String[]> installations = new LinkedHashMap<>();

	/** The repositories: account/name, location, default branch and description. */
	private final List<String[]> repositories = new ArrayList<>();

	/** The issues: account/name, number, state and title. */
	private final List<String[]> issues = new ArrayList<>();

	/** The installation ids by installation access token. */
	private final Map<String, String> installationsByToken = new ConcurrentHashMap<>();

	/** Makes codes and tokens. */
	private final SecureRandom random = new SecureRandom();

	/** The HTTP server. */
	private final HttpServer server;

	/** Starts the server as configured; {@link #stop()} ends it. */
	public GitHubServerStandIn(Properties properties) throws IOException {
		this.properties = properties;
		for (String line : Files.readAllLines(Path.of(properties.getProperty("github.users")))) {
			String[] parts = line.split(":", 4);
			if (parts.length == 4) {
				users.put(parts[0], parts);
			}
		}
		for (String line : readLines(properties.getProperty("github.installations"))) {
			String[] parts = line.split(":", 3);
			installations.put(parts[0], new String[] { parts[1], parts.length > 2 ? "," + parts[2] + "," : "" });
		}
		for (String line : readLines(properties.getProperty("github.repositories"))) {
			repositories.add(line.split(":", 4));
		}
		for (String line : readLines(properties.getProperty("github.issues"))) {
			issues.add(line.split(":", 4));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(properties.getProperty("github.port"))), 0);
		server.createContext("/login/oauth/authorize", this::authorize);
		server.createContext("/login/oauth/access_token", this::exchangeCode);
		server.createContext("/api/v3/user", this::currentUser);
		server.createContext("/api/v3/user/installations", this::userInstallations);
		server.createContext("/api/v3/app/installations", this::appInstallations);
		server.createContext("/api/v3/installation/repositories", this::installationRepositories);
		server.createContext("/api/v3/repos/", this::repositoryIssues);
		server.start();
	}

	/** Stops the server. */
	public void stop() {
		server.stop(0);
	}

	/** Checks the login and sends the browser back to the application with a new code. */
	private void authorize(HttpExchange exchange) throws IOException {
		// GitHub's authorize endpoint is a GET page where the user signs in and grants access.
		// This stub instead takes login and password in a POSTed form and redirects at once, with
		// no consent step and no scopes.
		Map<String, String> form = readForm(exchange);
		String[] user = users.get(form.get("login"));
		if (!properties.getProperty("github.client-id").equals(form.get("client_id"))) {
			respond(exchange, 404, "text/plain", "Unknown application.");
			return;
		}
		if (user == null || !user[1].equals(form.get("password"))) {
			respond(exchange, 401, "text/plain", "Incorrect username or password.");
			return;
		}
		String code = newSecret();
		// Codes here stay valid until exchanged, whereas GitHub's expire after ten minutes.
		loginsByCode.put(code, user[0]);
		// The redirect always goes to the configured github.redirect-url and ignores any
		// redirect_uri, which GitHub honours when it fits the app's callback.
		String location = properties.getProperty("github.redirect-url") + "?code=" + code;
		if (form.get("state") != null) {
			location += "&state=" + URLEncoder.encode(form.get("state"), StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Location", location);
		respond(exchange, 302, "text/plain", "");
	}

	/** Exchanges a code of this application, once, for an access token. */
	private void exchangeCode(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		if (!properties.getProperty("github.client-id").equals(form.get("client_id"))
				|| !properties.getProperty("github.client-secret").equals(form.get("client_secret"))) {
			respond(exchange, 200, "application/json", "{\"error\":\"incorrect_client_credentials\"}");
			return;
		}
		String login = form.get("code") == null ? null : loginsByCode.remove(form.get("code"));
		if (login == null) {
			respond(exchange, 200, "application/json", "{\"error\":\"bad_verification_code\"}");
			return;
		}
		String token = newSecret();
		loginsByToken.put(token, login);
		// The token is always answered as JSON, whereas GitHub answers form-encoded unless the
		// request accepts JSON.
		respond(exchange, 200, "application/json",
				"{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"scope\":\"\"}");
	}

	/** Answers with the user of the token. */
	private void currentUser(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String token = authorization == null ? "" : authorization.replaceFirst("^(?i)(token|bearer) ", "");
		String login = loginsByToken.get(token);
		if (login == null) {
			respond(exchange, 401, "application/json", "{\"message\":\"Bad credentials\"}");
			return;
		}
		String[] user = users.get(login);
		// Only login, name, email and type are returned, whereas GitHub's user object has many
		// more fields, such as id.
		respond(exchange, 200, "application/json", "{\"login\":\"" + user[0] + "\",\"name\":\"" + user[2]
				+ "\",\"email\":\"" + user[3] + "\",\"type\":\"User\"}");
	}

	/** Answers with the installations the user of the token may see. */
	private void userInstallations(HttpExchange exchange) throws IOException {
		String login = loginsByToken.get(readToken(exchange));
		if (login == null) {
			respond(exchange, 401, "application/json", "{\"message\":\"Bad credentials\"}");
			return;
		}
		List<Map<String, Object>> visible = new ArrayList<>();
		for (String id : installations.keySet()) {
			String[] installation = installations.get(id);
			if (installation[0].equals(login) || installation[1].contains("," + login + ",")) {
				visible.add(describeInstallation(id));
			}
		}
		respond(exchange, 200, "application/json",
				JsonUtils.serializeToJSON(Map.of("total_count", visible.size(), "installations", visible)));
	}

	/** Lists the app's installations, or makes an access token for one of them, for the app's credentials. */
	private void appInstallations(HttpExchange exchange) throws IOException {
		// GitHub authenticates these app endpoints with a JWT signed by the app's private key as a
		// Bearer token. This stub accepts only Basic authentication with the client id and secret.
		String expected = "Basic " + Base64.getEncoder().encodeToString((properties.getProperty("github.client-id")
				+ ":" + properties.getProperty("github.client-secret")).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			respond(exchange, 401, "application/json", "{\"message\":\"Bad credentials\"}");
			return;
		}
		String[] path = exchange.getRequestURI().getPath().replaceFirst("^/api/v3/app/installations/?", "").split("/");
		if (path[0].isEmpty()) {
			List<Map<String, Object>> all = new ArrayList<>();
			for (String id : installations.keySet()) {
				all.add(describeInstallation(id));
			}
			respond(exchange, 200, "application/json", JsonUtils.serializeToJSON(all));
		} else if (path.length == 2 && "access_tokens".equals(path[1]) && installations.containsKey(path[0])
				&& "POST".equals(exchange.getRequestMethod())) {
			// Installation tokens here never expire and the answer holds only the token, whereas
			// GitHub's expire after an hour and come with expires_at.
			String token = newSecret();
			installationsByToken.put(token, path[0]);
			respond(exchange, 201, "application/json", JsonUtils.serializeToJSON(Map.of("token", token)));
		} else {
			respond(exchange, 404, "application/json", "{\"message\":\"Not Found\"}");
		}
	}

	/** Answers with the repositories of the account of the token's installation. */
	private void installationRepositories(HttpExchange exchange) throws IOException {
		String id = installationsByToken.get(readToken(exchange));
		if (id == null) {
			respond(exchange, 401, "application/json", "{\"message\":\"Bad credentials\"}");
			return;
		}
		String account = installations.get(id)[0];
		List<Map<String, Object>> found = new ArrayList<>();
		for (String[] repository : repositories) {
			String[] name = repository[0].split("/", 2);
			if (name[0].equals(account)) {
				Map<String, Object> description = new LinkedHashMap<>();
				description.put("name", name[1]);
				description.put("full_name", repository[0]);
				description.put("owner", Map.of("login", account));
				// Every repository is reported public, whereas GitHub reports each one's actual
				// visibility.
				description.put("private", false);
				description.put("description", repository.length > 3 ? repository[3] : null);
				description.put("default_branch", repository.length > 2 ? repository[2] : "main");
				description.put("has_issues", issues.stream().anyMatch(issue -> issue[0].equals(repository[0])));
				description.put("html_url", "http://127.0.0.1:" + properties.getProperty("github.port") + "/"
						+ repository[0]);
				description.put("clone_url", repository[1]);
				found.add(description);
			}
		}
		// All repositories come in one answer, whereas GitHub pages them, 30 per page by default.
		respond(exchange, 200, "application/json",
				JsonUtils.serializeToJSON(Map.of("total_count", found.size(), "repositories", found)));
	}

	/** Answers with the issues of the repository of the path, for a user's token. */
	private void repositoryIssues(HttpExchange exchange) throws IOException {
		if (!loginsByToken.containsKey(readToken(exchange))) {
			respond(exchange, 401, "application/json", "{\"message\":\"Bad credentials\"}");
			return;
		}
		String repository = exchange.getRequestURI().getPath().replaceFirst("^/api/v3/repos/", "")
				.replaceFirst("/issues$", "");
		String url = "http://127.0.0.1:" + properties.getProperty("github.port") + "/" + repository + "/issues/";
		List<Map<String, Object>> found = new ArrayList<>();
		// Issues are filtered only by repository: every state is returned and query parameters are
		// ignored. GitHub returns only open issues unless state is given, and lists pull requests
		// among them.
		for (String[] issue : issues) {
			if (issue[0].equals(repository)) {
				found.add(Map.of("number", Integer.parseInt(issue[1]), "state", issue[2], "title", issue[3],
						"html_url", url + issue[1]));
			}
		}
		respond(exchange, 200, "application/json", JsonUtils.serializeToJSON(found));
	}

	/** Returns GitHub's description of the installation. */
	private Map<String, Object> describeInstallation(String id) {
		return Map.of("id", Long.parseLong(id), "account", Map.of("login", installations.get(id)[0]));
	}

	/** Returns the token of the request's authorization. */
	private static String readToken(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization == null ? "" : authorization.replaceFirst("^(?i)(token|bearer) ", "");
	}

	/** Returns the non-empty lines of the file, none if no file is given. */
	private static List<String> readLines(String file) throws IOException {
		List<String> lines = new ArrayList<>();
		if (file != null) {
			for (String line : Files.readAllLines(Path.of(file))) {
				if (!line.isBlank()) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/** Returns a new random secret. */
	private String newSecret() {
		byte[] bytes = new byte[20];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	/** Reads the form of the request body. */
	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** Sends the answer. */
	private static void respond(HttpExchange exchange, int status, String contentType, String body)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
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
		new GitHubServerStandIn(properties);
		System.out.println("GitHub stand-in listening on port " + properties.getProperty("github.port"));
	}
}
