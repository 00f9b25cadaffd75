// Stand-in for the GitHub server in the OAuth login: its authorization page (a user logs in with login and
// password), the exchange of the code for an access token, and the REST API's "current user". It serves the
// users of a small configured file, on this machine; codes are single-use and tokens are random.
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
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves from configuration: "github.port", "github.users" (a file with one user a line,
 * "login:password:name:email"), "github.client-id", "github.client-secret" and "github.redirect-url" (the
 * server's OAuth callback). POST /login/oauth/authorize with the form fields login, password, client_id and
 * state redirects to the callback with a code; POST /login/oauth/access_token exchanges it; GET /api/v3/user
 * answers for a token.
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
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(properties.getProperty("github.port"))), 0);
		server.createContext("/login/oauth/authorize", this::authorize);
		server.createContext("/login/oauth/access_token", this::exchangeCode);
		server.createContext("/api/v3/user", this::currentUser);
		server.start();
	}

	/** Stops the server. */
	public void stop() {
		server.stop(0);
	}

	/** Checks the login and sends the browser back to the application with a new code. */
	private void authorize(HttpExchange exchange) throws IOException {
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
		loginsByCode.put(code, user[0]);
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
		respond(exchange, 200, "application/json", "{\"login\":\"" + user[0] + "\",\"name\":\"" + user[2]
				+ "\",\"email\":\"" + user[3] + "\",\"type\":\"User\"}");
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
