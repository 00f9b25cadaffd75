/*
 * Starts one service process for all HTTP tests and wraps the requests they send. The first call
 * of getBaseUrl picks a free port, starts ServiceMain with an administrator password and remembers
 * the base URL; every request helper goes through it, so the server starts lazily on the first
 * request of any test class and runs until the JVM exits. The send overloads add either HTTP Basic
 * credentials or a raw cookie, the administrator variants fill in the fixed credentials, and
 * awaitBody polls for results of work the server does in the background.
 */
package org.solmerio.engine.service;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.solmerio.engine.index.IndexLayer;

/** Starts the server once, as the start does, on a free port with the storage in memory. */
public class TestServer {

	/** The password of the administrator. */
	public static final String ADMIN_PASSWORD = "test-admin-password";

	/** The base URL. */
	private static String baseUrl;

	/** The running server. */
	private static ServiceMain main;

	/** The HTTP client. */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/** Returns the base URL of the running server, starting it on first use. */
	public static synchronized String getBaseUrl() throws Exception {
		// The method is synchronized so that tests running in parallel start only one server.
		if (baseUrl == null) {
			int port;
			// Port 0 lets the system choose a free port; the socket is closed again so that the
			// server can bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			Properties properties = new Properties();
			properties.setProperty("server.port", String.valueOf(port));
			properties.setProperty("server.host", "127.0.0.1");
			properties.setProperty("admin.password", ADMIN_PASSWORD);
			// baseUrl is assigned only after start returns, so a failed start leaves it null and
			// the next call tries again.
			main = ServiceMain.start(properties);
			// No test stops the server, so a shutdown hook stops it when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
			baseUrl = "http://127.0.0.1:" + port + "/";
		}
		return baseUrl;
	}

	/** Returns the index layer of the running server, starting it on first use. */
	public static IndexLayer getIndexLayer() throws Exception {
		// Called only for its side effect of starting the server, so that main is set.
		getBaseUrl();
		return main.getIndexLayer();
	}

	/** Sends a GET request, with HTTP Basic login if a user is given. */
	public static HttpResponse<String> get(String path, String user, String password) throws Exception {
		return send("GET", path, user, password);
	}

	/** Sends a request without body, with HTTP Basic login if a user is given. */
	public static HttpResponse<String> send(String method, String path, String user, String password)
			throws Exception {
		// A null JSON body sends the request without a body.
		return send(method, path, user, password, null);
	}

	/**
	 * Sends a request with a JSON body (none if null), with HTTP Basic login if a user is given, or
	 * with the session cookie if the password is null, and with the given header names and values.
	 */
	public static HttpResponse<String> send(String method, String path, String user, String password, String json,
			String... headers) throws Exception {
		// A null body becomes an empty body publisher; any other string is sent as the body as it
		// is.
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(getBaseUrl() + path)).method(method,
				json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		// The content type is set only when there is a body.
		if (json != null) {
			builder.header("Content-Type", "application/json");
		}
		// The varargs are read as name, value pairs, for example "X-Gitlab-Event", "Push Hook"; an
		// odd count makes the last name read past the end of the array and throw.
		for (int i = 0; i < headers.length; i += 2) {
			builder.header(headers[i], headers[i + 1]);
		}
		// With a null password the user argument is sent as the whole Cookie header value, not as
		// a user name.
		if (user != null && password == null) {
			builder.header("Cookie", user);
		} else if (user != null) {
			// Basic credentials are "user:password" encoded in UTF-8 and then Base64.
			builder.header("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		try {
			return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			// The failure is rethrown with the path so that a broken request can be identified in
			// test output.
			throw new IOException("Request to " + path + " failed", e);
		}
	}

	/** Posts the file as the multipart/form-data parameter, as the administrator. */
	public static HttpResponse<String> postFileAsAdmin(String path, String parameter, String content) throws Exception {
		// Text content is sent as UTF-8 bytes under the file name "upload".
		return postFileAsAdmin(path, parameter, "upload", content.getBytes(StandardCharsets.UTF_8));
	}

	/** Posts the bytes as the file of the multipart/form-data parameter, as the administrator. */
	public static HttpResponse<String> postFileAsAdmin(String path, String parameter, String fileName, byte[] content)
			throws Exception {
		// The boundary is fixed, so the content must not contain it or the part would end early.
		String boundary = "----test-boundary";
		// The part header names the form parameter and the file; the blank line after the headers
		// separates them from the file bytes.
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter + "\"; filename=\""
				+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		// The closing delimiter is the boundary followed by two hyphens, preceded by the line
		// break that ends the file bytes.
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// The three byte arrays are sent in order as one body, so binary content passes without
		// any text conversion.
		HttpRequest request = HttpRequest.newBuilder(URI.create(getBaseUrl() + path))
				.POST(HttpRequest.BodyPublishers.ofByteArrays(java.util.List.of(head, content, tail)))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
						(ServiceMain.ADMIN_USERNAME + ":" + ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
				.build();
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Sends a request with a JSON body (none if null) as the administrator. */
	public static HttpResponse<String> sendAsAdmin(String method, String path, String json) throws Exception {
		return send(method, path, ServiceMain.ADMIN_USERNAME, ADMIN_PASSWORD, json);
	}

	/** Sends a GET request as the administrator. */
	public static HttpResponse<String> getAsAdmin(String path) throws Exception {
		return get(path, ServiceMain.ADMIN_USERNAME, ADMIN_PASSWORD);
	}

	/** Waits until the body of the GET request as the administrator contains the text (30 seconds at most). */
	public static String awaitBody(String path, String text) throws Exception {
		// 300 tries 100 ms apart give about 30 seconds, plus the time each request takes.
		for (int i = 0; i < 300; i++) {
			String body = getAsAdmin(path).body();
			if (body.contains(text)) {
				return body;
			}
			Thread.sleep(100);
		}
		// An AssertionError fails the calling test with the path and the text it waited for.
		throw new AssertionError(path + " never contained " + text);
	}

	/** Commits all files of the repository's work tree as Dana at the second. */
	public static void commitAll(Git git, String message, long second) throws Exception {
		// The pattern "." stages new and changed files of the whole work tree.
		git.add().addFilepattern(".").call();
		// The second is turned into milliseconds (1000 becomes 1000000) in UTC; the same identity
		// is used as author and committer, so both times equal that second.
		PersonIdent author = new PersonIdent("Dana", "dana@example.com", new Date(second * 1000),
				TimeZone.getTimeZone("UTC"));
		git.commit().setMessage(message).setAuthor(author).setCommitter(author).call();
	}
}
