/*
 * Integration tests that drive backup export and import, instance comparison, storage snapshots
 * and heap dumps over HTTP. They run against two live servers: the shared test server, and a
 * second one started in setup on a free local port. Setup puts projects b1 and b2 on a local Git
 * repository into the shared server only, so the second server starts empty and any results show
 * what was carried across. All requests go through helpers that add the administrator's Basic
 * login, and background jobs are awaited by polling with waitFor. The second server lives for the
 * whole class and is stopped after all tests.
 */
package com.melnevo.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.ServiceMain;
import org.solmerio.engine.service.TestServer;

/** Backups and instance comparisons, between the test server and a second, empty server. */
public class BackupJobsTest {

	/** The second server. */
	private static ServiceMain second;

	/** The base URL of the second server. */
	private static String secondUrl;

	/** Two projects on a Git repository in the test server, and an empty second server. */
	@BeforeAll
	public static void createProjectsAndSecondServer(@TempDir File folder) throws Exception {
		// The repository needs one commit on branch main, which the projects' Git connectors name
		// as their default branch.
		File repository = new File(folder, "repo");
		try (Git git = Git.init().setInitialBranch("main").setDirectory(repository).call()) {
			Files.writeString(new File(repository, "A.java").toPath(), "class A {}");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
		}
		// Backslashes are turned into forward slashes so that a Windows path stays a valid JSON
		// string and a valid URI.
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"backup-repo\",\"uri\":\""
				+ repository.getAbsolutePath().replace("\\", "/") + "\"}");
		// Both projects name this profile, so it must exist before they are posted.
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Backup\",\"languages\":[\"JAVA\"]}");
		for (String id : new String[] { "b1", "b2" }) {
			sendAsAdmin("POST", "api/projects", "{\"id\":\"" + id + "\",\"name\":\"" + id
					+ "\",\"analysisProfileName\":\"Backup\",\"connectors\":[{\"type\":\"Git\",\"options\":"
					+ "{\"Account\":\"backup-repo\",\"Default branch name\":\"main\"}}]}");
		}
		Properties properties = new Properties();
		// Binding port 0 makes the system choose a free port; the socket is closed again so the
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			properties.setProperty("server.port", String.valueOf(socket.getLocalPort()));
		}
		properties.setProperty("server.host", "127.0.0.1");
		// The second server gets the test server's admin password, so one Basic login works on
		// both servers.
		properties.setProperty("admin.password", TestServer.ADMIN_PASSWORD);
		second = ServiceMain.start(properties);
		// The URL ends with a slash, so service paths are appended directly.
		secondUrl = "http://127.0.0.1:" + properties.getProperty("server.port") + "/";
	}

	/** Stops the second server. */
	@AfterAll
	public static void stopSecondServer() {
		// Only the second server is stopped; the shared test server keeps running.
		second.stop();
	}

	/** A backup of two projects with the global data, imported into the empty server, brings both back. */
	@Test
	public void testExportAndImport(@TempDir File folder) throws Exception {
		File backup = new File(folder, "two.zip");
		// The form selects the global data and both projects. The response body is the job's name,
		// which starts with a fixed backup prefix, and the export itself continues in the
		// background.
		assertTrue(sendForm(TestServer.getBaseUrl(), "export-backup", "backup-global=on&include-project-b1=on"
				+ "&include-project-b2=on&backup-path=" + backup.getAbsolutePath()).body().startsWith("melnevo-backup_"));
		// The file may exist before it is fully written, so the test waits until ZipFile can open
		// it, which needs the central directory at the end of the archive.
		waitFor(() -> isCompleteZip(backup));

		// Only the acceptance of the import is checked here; its result is looked for on the
		// second server afterwards.
		assertEquals(200, sendForm(secondUrl, "import-backup", "backup-path=" + backup.getAbsolutePath()).statusCode());
		// The appearance of b2 is polled as the sign that the import is done; b1 and its
		// configuration are then checked without waiting.
		waitFor(() -> sendToSecond("api/projects").contains("\"b2\""));
		assertTrue(sendToSecond("api/projects").contains("\"b1\""));
		// The imported configuration of b1 still names backup-repo, the credentials of its Git
		// connector.
		assertTrue(sendToSecond("api/projects/b1/configuration").contains("backup-repo"));
	}

	/** The two servers are compared: the second leaves out the project b1, which is reported; a missing snapshot is 404. */
	@Test
	public void testInstanceComparison() throws Exception {
		// The second server snapshots every project except b1, and the test server snapshots those
		// whose ids match b.*. Each response body is the snapshot's id.
		String remote = sendForm(secondUrl, "api/instance-comparison/snapshots", "project-exclusion-pattern=b1").body();
		String local = sendForm(TestServer.getBaseUrl(), "api/instance-comparison/snapshots",
				"project-inclusion-pattern=b.*").body();
		// Only the first eight characters of the remote response are sent as the remote snapshot
		// id, and the admin login goes along as the remote credentials.
		String comparison = sendForm(TestServer.getBaseUrl(), "api/instance-comparison/comparisons", "local-snapshot-id="
				+ local + "&remote-snapshot-id=" + remote.substring(0, 8) + "&remote-url=" + secondUrl
				+ "&remote-user=admin&remote-access-token=" + TestServer.ADMIN_PASSWORD).body();
		// The comparison runs as a job against the second server, so its status is polled until
		// SUCCESS.
		waitFor(() -> get("api/instance-comparison/comparisons/" + comparison + "/status").contains("SUCCESS"));
		String result = get("api/instance-comparison/comparisons/" + comparison);
		// b1 exists locally but was left out of the remote snapshot, so it is reported with no
		// property and a null remote value.
		assertTrue(result.contains("{\"project\":\"b1\",\"property\":null,\"localValue\":\"exists\",\"remoteValue\":null}"),
				result);
		// The local snapshot keeps the ids of the comparisons made against it.
		assertTrue(get("api/instance-comparison/snapshots/" + local + "/comparisons/ids").contains(comparison));
		// The remote snapshot exists only on the second server, so the test server answers 404 for
		// its id.
		assertEquals(404, TestServer.getAsAdmin("api/instance-comparison/snapshots/" + remote).statusCode());
		// The stored comparisons must not echo the remote access token, which here is the admin
		// password.
		assertFalse(get("api/instance-comparison/comparisons").contains(TestServer.ADMIN_PASSWORD));
	}

	/**
	 * A snapshot that schedules a comparison with the second server gets one; the project cmp, whose repository
	 * differs on the two servers only in a task tag's text, is reported with differing findings at an end time
	 * after its commit, though before the project was created.
	 */
	@Test
	public void testScheduledRemoteComparisonOfFindings(@TempDir File folder) throws Exception {
		for (String url : new String[] { TestServer.getBaseUrl(), secondUrl }) {
			File repository = new File(folder, String.valueOf(url.hashCode()));
			try (Git git = Git.init().setInitialBranch("main").setDirectory(repository).call()) {
				Files.writeString(new File(repository, "F.java").toPath(), "class F {} // TODO " + url);
				// The end timestamp below, 1700000500000 ms, is 500 s after this commit time read
				// as seconds, so the snapshot covers the commit.
				TestServer.commitAll(git, "init", 1_700_000_000L);
			}
			send(url, "api/external-credentials", "application/json", "{\"credentialsName\":\"cmp-repo\",\"uri\":\""
					+ repository.getAbsolutePath().replace("\\", "/") + "\"}");
			send(url, "api/analysis-profiles", "application/json", "{\"name\":\"Cmp\",\"languages\":[\"JAVA\"]}");
			send(url, "api/projects", "application/json", "{\"id\":\"cmp\",\"name\":\"cmp\",\"analysisProfileName\":"
					+ "\"Cmp\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"cmp-repo\","
					+ "\"Default branch name\":\"main\"}}]}");
		}
		TestServer.awaitBody("p/cmp/findings/?recursive=true", "TODO");
		waitFor(() -> sendToSecond("p/cmp/findings/?recursive=true").contains("TODO"));

		// schedule-remote-comparison makes the snapshot job start the comparison with the second
		// server itself, so no separate comparison request is posted.
		HttpResponse<String> local = sendForm(TestServer.getBaseUrl(), "api/instance-comparison/snapshots",
				"project-inclusion-pattern=cmp&end-timestamp=1700000500000&schedule-remote-comparison=on&remote-url="
						+ secondUrl + "&remote-user=admin&remote-access-token=" + TestServer.ADMIN_PASSWORD);
		assertEquals(200, local.statusCode(), local.body());
		// The body lists ids as JSON. Characters 2 to 10 skip the opening bracket and quote and
		// take the first eight-character id.
		String comparison = get("api/instance-comparison/snapshots/" + local.body() + "/comparisons/ids");
		String result = TestServer.awaitBody("api/instance-comparison/comparisons/" + comparison.substring(2, 10),
				"SUCCESS");
		assertTrue(result.contains("\"differences\":[{\"project\":\"cmp\",\"property\":\"findings in F.java\""),
				result);
	}

	/** A comparison without remote snapshot id asks the remote instance for its ids, and fails on a URL without protocol. */
	@Test
	public void testComparisonWithoutRemoteIdFails() throws Exception {
		// An empty form makes a snapshot with neither an inclusion nor an exclusion pattern.
		String local = sendForm(TestServer.getBaseUrl(), "api/instance-comparison/snapshots", "").body();
		String comparison = sendForm(TestServer.getBaseUrl(), "api/instance-comparison/comparisons", "local-snapshot-id="
				+ local + "&remote-url=" + secondUrl.substring(7) + "&remote-user=admin&remote-access-token=x").body();
		assertTrue(TestServer.awaitBody("api/instance-comparison/comparisons/" + comparison, "FAILURE")
				.contains("snapshots/ids"));
	}

	/** A storage in memory has no snapshots; the heap dump is a HProf file. */
	@Test
	public void testStorageSnapshotAndHeapDump() throws Exception {
		// The test server stores its data in memory, so the storage snapshot endpoint answers
		// false.
		assertEquals("false", get("api/storage-snapshot"));
		// A request for a snapshot into a file is refused with 400 on that storage.
		assertEquals(400, sendMultipartTarget().statusCode());
		HttpResponse<byte[]> dump = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(TestServer.getBaseUrl() + "api/debug/heap-dump"))
						.header("Authorization", basicAdminLogin()).build(), HttpResponse.BodyHandlers.ofByteArray());
		// Only the first twelve bytes are decoded, the start of the HPROF header; the rest of the
		// binary dump is never read as text.
		assertTrue(new String(dump.body(), 0, 12, StandardCharsets.US_ASCII).startsWith("JAVA PROFILE"));
	}

	/** Asks the test server for a storage snapshot to a file. */
	private static HttpResponse<String> sendMultipartTarget() throws Exception {
		// A hand-built multipart body with the boundary b and a single field, target. The boundary
		// must match the one in the Content-Type header set below.
		String body = "--b\r\nContent-Disposition: form-data; name=\"target\"\r\n\r\n/tmp/x.zip\r\n--b--\r\n";
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.getBaseUrl()
				+ "api/storage-snapshot")).header("Authorization", basicAdminLogin())
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(body))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Returns the body of a GET request to the test server as the administrator. */
	private static String get(String path) {
		try {
			return TestServer.getAsAdmin(path).body();
		} catch (Exception e) {
			// Checked exceptions are wrapped so that this method can be used inside the
			// BooleanSupplier lambdas given to waitFor.
			throw new IllegalStateException(e);
		}
	}

	/** Sends a form to the legacy service of the server as the administrator. */
	private static HttpResponse<String> sendForm(String baseUrl, String service, String form) throws Exception {
		return send(baseUrl, service, "application/x-www-form-urlencoded", form);
	}

	/** Posts the body of the content type to the service of the server as the administrator. */
	private static HttpResponse<String> send(String baseUrl, String service, String contentType, String body)
			throws Exception {
		// Every call is a POST with a new client and the admin login, whichever server the base
		// URL points to.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl + service))
				.header("Authorization", basicAdminLogin()).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Returns the body of a GET request to the second server as the administrator. */
	private static String sendToSecond(String path) {
		try {
			// The request is built here rather than through TestServer, because the second server
			// has its own base URL.
			return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(secondUrl + path))
					.header("Authorization", basicAdminLogin()).build(), HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Returns the HTTP Basic login of the administrator. */
	private static String basicAdminLogin() {
		// Both servers accept this login because setup gave the second server the test server's
		// admin password.
		return "Basic " + Base64.getEncoder().encodeToString(
				(ServiceMain.ADMIN_USERNAME + ":" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
	}

	/** Returns whether the file is a complete ZIP archive. */
	private static boolean isCompleteZip(File file) {
		// Opening the archive is the whole check; its entries are not read, and the file is closed
		// again at once.
		try (ZipFile zip = new ZipFile(file)) {
			return true;
		} catch (Exception e) {
			// Any failure, including a missing or half-written file, counts as an incomplete
			// archive.
			return false;
		}
	}

	/** Waits up to ten seconds for the condition, which the maintenance worker brings about. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 300 checks 100 ms apart, so about 30 seconds plus the time the checks take; the
		// loop stops as soon as the condition holds.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// The condition is checked once more, so a state reached after the last sleep still
		// passes, and a timeout fails the test.
		assertTrue(condition.getAsBoolean());
	}
}
