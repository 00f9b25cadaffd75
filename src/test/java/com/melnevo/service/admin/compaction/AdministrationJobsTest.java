/*
 * Integration tests of storage administration over HTTP. One test uses the shared test server,
 * which stores in memory; the other starts its own server on a file storage and stops it within
 * the test. The in-memory case checks that compaction is refused, checks the text of the store
 * overview and the storage info, and checks that a non-administrator is refused both pages. The
 * file case triggers compaction and polls the worker log until the job reports that it has
 * finished.
 */
package com.melnevo.service.admin.compaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.ServiceMain;
import org.solmerio.engine.service.TestServer;

/** Compaction, store sizes and storage info, over HTTP. */
public class AdministrationJobsTest {

	/** A storage in memory cannot be compacted; the store sizes and storage info describe it. */
	@Test
	public void testStoresInMemory() throws Exception {
		HttpResponse<String> compaction = TestServer.sendAsAdmin("POST", "database-compaction", null);
		assertEquals(400, compaction.statusCode());
		assertEquals("The storage system in use does not support compaction.", compaction.body());
		// (?s) lets .* span lines, so the body must start with the global size line, whose number
		// holds digits and thousands commas, followed later by a Projects line.
		assertTrue(TestServer.getAsAdmin("store-overview").body().matches("(?s)Global storage: [0-9,]+ bytes\n.*Projects\n.*"));
		assertTrue(TestServer.getAsAdmin("debug-storage-system-info").body().contains("File: none (in memory)"));

		// A plain user with a password and no groups, used only to show that these admin pages
		// answer 403 to non-administrators.
		TestServer.sendAsAdmin("PUT", "api/users/dora", "{\"username\":\"dora\",\"authenticator\":\"password\","
				+ "\"groupIds\":[],\"emailAddress\":\"d@example.com\",\"newPassword\":\"dora\"}");
		assertEquals(403, TestServer.get("store-overview", "dora", "dora").statusCode());
		assertEquals(403, TestServer.get("database-compaction", "dora", "dora").statusCode());
	}

	/** On a file storage, compaction is queued, run by the worker and written to the worker log. */
	@Test
	public void testCompactionOfFileStorage(@TempDir Path dataFolder) throws Exception {
		int port;
		// Port 0 lets the system choose a free port, which is read and released before the server
		// binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties properties = new Properties();
		properties.setProperty("server.port", String.valueOf(port));
		properties.setProperty("server.host", "127.0.0.1");
		// Setting a storage folder puts the server on a file storage, where compaction is
		// supported.
		properties.setProperty("storage.folder", dataFolder.toString());
		properties.setProperty("admin.password", "pw");
		ServiceMain main = ServiceMain.start(properties);
		try {
			String base = "http://127.0.0.1:" + port + "/";
			// The trigger only queues the job; "success" means it was accepted.
			assertEquals("success", send(base + "database-compaction", "POST"));
			String log = "";
			// Up to 150 polls 200 ms apart, about 30 seconds, until the worker log shows the job
			// has finished.
			for (int i = 0; i < 150 && !log.contains("Finished job DatabaseCompactionTrigger"); i++) {
				Thread.sleep(200);
				log = send(base + "api/logs/worker", "GET");
			}
			// The finish line alone does not show that work was done, so the log must also name
			// the compacted storage file.
			assertTrue(log.contains("Compacted the storage file"), log);
			// Files.size throws if storage.mv is missing, so this checks both that it exists and
			// that it is not empty.
			assertTrue(Files.size(dataFolder.resolve("storage.mv")) > 0);
		} finally {
			// Stopping in finally keeps a failed assertion from leaving the server holding its
			// port.
			main.stop();
		}
	}

	/** Sends a request as the administrator and returns the body. */
	private static String send(String url, String method) throws Exception {
		// admin:pw matches the password set for this server. getBytes uses the platform charset,
		// which encodes these ASCII characters the same way everywhere.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody())
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes())).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
}
