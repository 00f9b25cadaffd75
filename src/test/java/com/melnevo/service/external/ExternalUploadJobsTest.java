/*
 * Runs HTTP requests against the shared test server to check external uploads into one project,
 * ext, whose one-commit Git repository createProject builds once before all tests. Uploads go
 * through the session endpoints, either into an explicit session that is opened, filled, then
 * committed or deleted, or through auto-create. The server merges them asynchronously, so tests
 * poll: awaitStatus reads the newest upload commit of a partition and fetches its status details
 * until they hold a text. PROFILE is formatted with the enabled metric options, first with ExtBugs
 * only and later, in testMetricUpdate, with three. Each test writes into its own partitions; what
 * they share is the project, its profile and its metric schema.
 */
package com.melnevo.service.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** External uploads: sessions, their status and log, review findings, through the running server. */
public class ExternalUploadJobsTest {

	/** The session jobs of the project. */
	private static final String SESSION = "api/projects/ext/external-analysis/session";

	/** The status jobs of the project. */
	private static final String STATUS = "api/projects/ext/external-analysis/status/";

	/** The profile of the project, using the external metrics of the given names. */
	private static final String PROFILE = "{\"name\":\"ExtJava\",\"languages\":[\"JAVA\"],\"tools\":[\"CUSTOM_METRICS\"],"
			+ "\"qualityIndicators\":[{\"name\":\"I\",\"groups\":[{\"name\":\"ExtGroup\",\"options\":{%s}}]}]}";

	/** The time of the repository's commit. */
	private static long commitTime;

	/**
	 * Creates a project on a one-commit Git repository, with a profile using the external metric ExtBugs of the two
	 * described ones.
	 */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		// The repository gets branch main so setup can wait for that branch by name; the try
		// closes the JGit handle once the commit is made, while the folder stays for the
		// connector.
		try (Git git = Git.init().setInitialBranch("main").setDirectory(folder).call()) {
			Files.writeString(new File(folder, "A.java").toPath(), "class A {\n}\n");
			Files.writeString(new File(folder, "B.java").toPath(), "class B {\n}\n");
			Files.writeString(new File(folder, "C.java").toPath(), "class C {\n\tvoid m() {\n\t\tm();\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			// getCommitTime gives seconds as an int; multiplying by 1000L widens to long before
			// the product and yields the milliseconds that upload timestamps and the metric
			// history CSV use, e.g. 1000 s becomes 1000000.
			commitTime = git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call()
					.getCommitTime() * 1000L;
		}
		// Backslashes become forward slashes so a Windows path stays a valid JSON string and URI.
		sendAsAdmin("POST", "api/external-credentials",
				"{\"credentialsName\":\"ext-repo\",\"uri\":\"" + folder.getAbsolutePath().replace("\\", "/") + "\"}");
		// Two metrics in group ExtGroup, ext-bugs named ExtBugs and ext-later named ExtLater;
		// uploads name a metric by its id, the profile by its name.
		sendAsAdmin("POST", "api/external-metrics", "[{\"metricId\":\"ext-bugs\",\"analysisGroup\":\"ExtGroup\","
				+ "\"metricDirectoryEntry\":{\"name\":\"ExtBugs\"}},{\"metricId\":\"ext-later\",\"analysisGroup\":"
				+ "\"ExtGroup\",\"metricDirectoryEntry\":{\"name\":\"ExtLater\"}}]");
		// Only ExtBugs is enabled here; ExtLater stays off until testMetricUpdate puts a profile
		// enabling it, which is why its upload is refused there at first.
		sendAsAdmin("POST", "api/analysis-profiles", String.format(PROFILE, "\"ExtBugs\":\"true\""));
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"ext\",\"name\":\"ext\",\"analysisProfileName\":"
				+ "\"ExtJava\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"ext-repo\"}}]}").statusCode());
		// Creating the project returns before the repository is read, so setup waits until main is
		// listed; otherwise tests could upload before any commit is known.
		awaitBody("api/projects/ext/branches", "\"main\"");
	}

	/** Returns the metrics upload of the path. */
	private static String metrics(String path) {
		// The only metric, m, is not described, so the merge leaves its value out and logs that in
		// the status, as testSessionCommitAndDiscard asserts.
		return "{\"infos\":[{\"type\":\"metrics\",\"path\":\"" + path + "\",\"metrics\":{\"m\":1}}]}";
	}

	/** Waits until the status of the partition's newest upload commit contains the text; returns it. */
	private static String awaitStatus(String partition, String text) throws Exception {
		// Starting empty makes the loop run at least once; after 300 rounds of 100 ms, about 30 s,
		// the last details are returned even without the text, so callers assert on them.
		String details = "";
		for (int i = 0; i < 300 && !details.contains(text); i++) {
			// Reduces the partition body to branch:timestamp of its first branchName/timestamp
			// pair, e.g. main:5000; if the pattern fails, replaceFirst returns the whole body and
			// the details request simply does not match.
			String commit = getAsAdmin(STATUS + "partitions/" + partition).body()
					.replaceFirst("(?s).*?\"branchName\":\"([^\"]*)\",\"timestamp\":(\\d+).*", "$1:$2");
			details = getAsAdmin(STATUS + "commits/" + commit).body();
			Thread.sleep(100);
		}
		return details;
	}

	/** Two uploads into a session are merged once it commits; a deleted session is gone and never merged. */
	@Test
	public void testSessionCommitAndDiscard() throws Exception {
		// Opening a session returns its id as the plain body; partition and message are fixed at
		// opening.
		String id = sendAsAdmin("POST", SESSION + "?partition=ci&message=Build", null).body();
		assertEquals(204, sendAsAdmin("POST", SESSION + "/" + id + "/import-infos", metrics("A.java")).statusCode());
		assertEquals(204, sendAsAdmin("POST", SESSION + "/" + id + "/import-infos", metrics("B.java")).statusCode());
		// Committing hands both uploads to one merge; a second commit of the same id is refused
		// with 400, so a session commits only once.
		assertEquals(204, sendAsAdmin("POST", SESSION + "/" + id, null).statusCode());
		assertEquals(400, sendAsAdmin("POST", SESSION + "/" + id, null).statusCode());
		// Both files' metric m is reported as left out, and ci counts one upload, so the session's
		// two imports form one upload.
		String details = awaitStatus("ci", "INTEGRATED");
		assertTrue(details.contains("Left out 1 of 1 metric values of A.java: not in the metric schema")
				&& details.contains("of B.java"), details);
		assertTrue(getAsAdmin(STATUS + "partitions").body().contains("{\"partition\":\"ci\",\"uploadCount\":1"));

		// This session is deleted before commit, so committing it afterwards gives 404.
		String discarded = sendAsAdmin("POST", SESSION + "?partition=gone", null).body();
		sendAsAdmin("POST", SESSION + "/" + discarded + "/import-infos", metrics("C.java"));
		assertEquals(204, sendAsAdmin("DELETE", SESSION + "/" + discarded, null).statusCode());
		assertEquals(404, sendAsAdmin("POST", SESSION + "/" + discarded, null).statusCode());
		// Text x never appears, so awaitStatus polls its full time and returns the last details,
		// which still show UPLOADED: the deleted session was never integrated.
		assertTrue(awaitStatus("gone", "x").contains("\"latestStatus\":\"UPLOADED\""));
	}

	/** Uploads too old for upload.max-age, without partition or into another partition are refused. */
	@Test
	public void testRefusedUploads() throws Exception {
		// With upload.max-age at 30 days, t=main:1000, one second after the epoch in milliseconds,
		// lies far outside the allowed age and is refused.
		sendAsAdmin("PUT", "p/ext/project-options/ext?name=upload.max-age", "{\"maxUploadDays\":\"30\"}");
		assertTrue(sendAsAdmin("POST", SESSION + "/auto-create/import-infos?partition=old&t=main:1000", metrics("A"))
				.body().startsWith("Rejecting upload, because it refers to a timestamp too far back in time"));
		assertEquals("Partition name must be provided.",
				sendAsAdmin("POST", SESSION + "/auto-create/import-infos", metrics("A")).body());
		// A session opened for partition one refuses an import naming partition two with 400.
		String id = sendAsAdmin("POST", SESSION + "?partition=one", null).body();
		assertEquals(400, sendAsAdmin("POST", SESSION + "/" + id + "/import-infos?partition=two", metrics("A"))
				.statusCode());
		// The partition %20spaced%20 decodes to " spaced " and is listed trimmed as "spaced".
		assertEquals(204, sendAsAdmin("POST", SESSION + "/auto-create/import-infos?partition=%20spaced%20", metrics("A"))
				.statusCode());
		assertTrue(getAsAdmin(STATUS + "partitions").body().contains("\"spaced\""));
	}

	/** The legacy session jobs open a session, fill it, commit it, and report an unknown one. */
	@Test
	public void testLegacyImport() throws Exception {
		// The legacy path opens a session by GET and returns its id; PUT fills it and POST commits
		// it, each answering success.
		String id = getAsAdmin("p/ext/external-analysis?partition=legacy").body();
		assertEquals("success", sendAsAdmin("PUT", "p/ext/external-analysis/" + id, metrics("A.java")).body());
		assertEquals("success", sendAsAdmin("POST", "p/ext/external-analysis/" + id, null).body());
		assertTrue(awaitStatus("legacy", "INTEGRATED").contains("of A.java"));
		// An unknown id on the legacy delete answers 400, where the newer session endpoint answers
		// 404 for a deleted id.
		assertEquals(400, sendAsAdmin("DELETE", "p/ext/external-analysis/unknown", null).statusCode());
	}

	/** A review finding becomes a tracked finding that can be resolved; an unknown one cannot. */
	@Test
	public void testReviewFindingAndResolution() throws Exception {
		// The review finding is merged through partition code-review-findings, whose status log
		// names the new finding's id.
		assertEquals(204, sendAsAdmin("POST", "api/projects/ext/findings/review-findings",
				"[{\"uniformPath\":\"A.java\",\"message\":\"Rename\",\"startLine\":1,\"endLine\":1}]").statusCode());
		String details = awaitStatus("code-review-findings", "Added finding");
		// Cuts the id out of the log line "Added finding <id> at A.java:1-1: Rename"; \S+ stops at
		// the space after the id.
		String findingId = details.replaceFirst("(?s).*Added finding (\\S+) at A.java:1-1: Rename.*", "$1");
		// Resolution is merged in the same partition, so the test waits for its log line rather
		// than trusting the 204.
		assertEquals(204, sendAsAdmin("POST", "api/projects/ext/review-findings/" + findingId + "/resolution", null)
				.statusCode());
		assertTrue(awaitStatus("code-review-findings", "Resolved finding " + findingId).contains(findingId));
		assertEquals(404, sendAsAdmin("POST", "api/projects/ext/review-findings/nope/resolution", null).statusCode());
	}

	/** The JaCoCo wizard lists the uploaders and writes the agent configuration once a base URL is set. */
	@Test
	public void testJacocoWizard() throws Exception {
		// isBaseUrlConfigured turns true only once the server base URL option is set, so this
		// comes first.
		sendAsAdmin("PUT", "options/server?name=baseurl", "{\"url\":\"https://melnevo.example.com/\"}");
		String input = getAsAdmin("api/projects/ext/jacoco-wizard").body();
		assertTrue(input.contains("\"admin\"") && input.endsWith("\"isBaseUrlConfigured\":true}"), input);
		// The properties start with the include wrapped as *com.example.*, then server URL,
		// project and user in that order.
		String config = getAsAdmin("api/projects/ext/jacoco-wizard/jacocoagent.properties?user=admin&partition=unit"
				+ "&include=com.example").body();
		assertTrue(config.startsWith("includes=*com.example.*\nmelnevo-server-url=https://melnevo.example.com/\n"
				+ "melnevo-project=ext\nmelnevo-user=admin\n"), config);
	}

	/**
	 * Uploads ExtBugs, a finding and coverage of C.java into the partition and waits for the merge; returns the
	 * upload's commit.
	 */
	private static String upload(String partition, String path, int bugs, String message) throws Exception {
		sendAsAdmin("POST", SESSION + "/auto-create/import-infos?partition=" + partition, "{\"infos\":[{\"type\":"
				+ "\"metrics\",\"path\":\"" + path + "\",\"metrics\":{\"ext-bugs\":" + bugs + "}},{\"type\":\"findings\","
				+ "\"uniformPath\":\"" + path + "\",\"resolvedFindings\":[],\"findings\":[{\"groupName\":\"g\",\"categoryName"
				+ "\":\"c\",\"message\":\"" + message + "\",\"location\":{\"uniformPath\":\"" + path + "\"}}]},{\"type\":"
				+ "\"line-coverage\",\"uniformPath\":\"C.java\",\"coverage\":{\"timestamp\":1,\"methodAccurate\":false,"
				+ "\"lines\":{\"3\":\"FULLY_COVERED\"}}}]}");
		// Takes the first branchName and timestamp after "commit" in the INTEGRATED details, e.g.
		// main:5000, the form testDeleteResults passes as t.
		return awaitStatus(partition, "INTEGRATED").replaceFirst(
				"(?s).*?\"commit\":\\{\"branchName\":\"([^\"]*)\",\"timestamp\":(\\d+).*", "$1:$2");
	}

	/**
	 * Deleting an upload by its commit or a partition whole takes out their findings, metric values and coverage; the
	 * newer value of another upload and its finding and coverage stay. The deletion of an upload needs its commit.
	 */
	@Test
	public void testDeleteResults() throws Exception {
		// A delete naming neither t nor partition is refused with a message about t.
		assertEquals("The parameter 't' is missing.",
				sendAsAdmin("DELETE", "p/ext/external-result-upload/", null).body());
		// del-one sets ExtBugs of B.java to 5; del-two and del-kept set C.java to 6 and then 7,
		// each with its own finding and the same coverage.
		String one = upload("del-one", "B.java", 5, "Finding one");
		upload("del-two", "C.java", 6, "Finding two");
		upload("del-kept", "C.java", 7, "Finding kept");
		// One upload is deleted by its commit, the other by its whole partition.
		assertEquals("success", sendAsAdmin("DELETE", "p/ext/external-result-upload/?t=" + one, null).body());
		assertEquals("success", sendAsAdmin("DELETE", "p/ext/external-result-upload/?partition=del-two", null).body());
		String findings = "api/projects/ext/findings/list?uniform-path=&recursive=true";
		// Deletions merge asynchronously; the loop waits up to 30 s for Finding two, from the
		// later deletion, to disappear.
		for (int i = 0; i < 300 && getAsAdmin(findings).body().contains("Finding two"); i++) {
			Thread.sleep(100);
		}
		String body = getAsAdmin(findings).body();
		assertTrue(body.contains("Finding kept") && !body.contains("Finding one") && !body.contains("Finding two"), body);
		// Only del-kept is still listed among coverage partitions, so coverage went with both
		// deleted uploads.
		String partitions = awaitBody("api/projects/ext/test-coverage/partitions", "del-kept");
		assertTrue(!partitions.contains("del-one") && !partitions.contains("del-two"), partitions);
		// The metric delta from main:1 to HEAD gives current values: B.java no longer has 5.0, and
		// C.java still reads 7.0 from del-kept.
		String delta = "api/projects/ext/metrics/delta?t1=main:1&t2=main:HEAD&uniform-path=";
		assertFalse(getAsAdmin(delta + "B.java").body().contains("5.0"));
		assertTrue(getAsAdmin(delta + "C.java").body().contains("\"currentvalue\":7.0"));
	}

	/**
	 * Non-code metrics are stored under their path below the non-code root, listed in its folder and read by the
	 * metric history; a negative time is refused with the parser's message.
	 */
	@Test
	public void testNonCodeMetrics() throws Exception {
		// The time is the repository commit in milliseconds, so the history row below starts with
		// commitTime.
		assertEquals("success", sendAsAdmin("PUT", "p/ext/add-non-code-metrics?partition=build&t=main:" + commitTime,
				"[{\"path\":\"Build/Duration\",\"content\":\"Nightly\",\"time\":312.5}]").body());
		// Non-code metrics live under the -non-code- root; metric-indexes=1 selects the column
		// whose row holds 312.5.
		String history = awaitBody("p/ext/metric-history-csv/-non-code-/Build/Duration?metric-indexes=1", "312.5");
		assertTrue(history.startsWith(commitTime + ",312.5"), history);
		// The code metric delta has no entry for a non-code path and answers [].
		assertEquals("[]", getAsAdmin("api/projects/ext/metrics/delta?t1=main:1&t2=main:HEAD&uniform-path="
				+ "-non-code-/Build/Duration").body());
		assertTrue(getAsAdmin("p/ext/dir/-non-code-/Build").body().contains("\"children\":[\"-non-code-/Build/Duration\"]"));
		// Through the session endpoint a negative time is refused with the parser's message naming
		// the path.
		assertEquals("Invalid report: The time of Build/Duration must not be negative.",
				sendAsAdmin("POST", SESSION + "/auto-create/non-code-metrics?partition=build",
						"[{\"path\":\"Build/Duration\",\"time\":-1}]").body());
	}

	/** Uploaded findings and reports name files of the project; others are refused or fail their merge. */
	@Test
	public void testFindingsAndReportOfUnknownFile() throws Exception {
		// Findings for a file outside the project are refused at upload, not at merge.
		assertEquals("Failed to parse report: File Nope.java is not in the project.",
				sendAsAdmin("POST", SESSION + "/auto-create/external-findings?partition=lint",
						"[{\"path\":\"Nope.java\",\"findings\":[]}]").body());
		// Hand-built multipart part named report with file r.xml; its content is malformed XML.
		String boundary = "--b\r\nContent-Disposition: form-data; name=\"report\"; filename=\"r.xml\"\r\n\r\n";
		// A raw HttpClient request carries the multipart content type with boundary b and its own
		// Basic authorization from admin and the test server's admin password.
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(TestServer.getBaseUrl() + SESSION + "/auto-create/report?format=CHECKSTYLE&partition=cs"))
						.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
								("admin:" + TestServer.ADMIN_PASSWORD).getBytes()))
						.header("Content-Type", "multipart/form-data; boundary=b")
						.POST(HttpRequest.BodyPublishers.ofString(boundary + "<checkstyle><file\r\n--b--\r\n"))
						.build(), HttpResponse.BodyHandlers.ofString());
		// The report is accepted with 204 because it is parsed only when merged.
		assertEquals(204, response.statusCode());
		// The parse failure shows only in the partition's status, marked hasErrors.
		assertTrue(awaitStatus("cs", "Failed to parse report").contains("\"hasErrors\":true"));
	}

	/**
	 * A metric newly enabled in the profile takes uploads once the metric update is merged. The new metric comes first
	 * in the schema, and each metric keeps its values; a value stored before the schema grew reads as missing.
	 */
	@Test
	public void testMetricUpdate() throws Exception {
		// ext-bugs 4 is stored for B.java under the first schema, before ExtAnte is described and
		// the profile enables ExtAnte, ExtBugs and ExtLater.
		sendAsAdmin("POST", SESSION + "/auto-create/external-metrics?partition=u",
				"[{\"path\":\"B.java\",\"metrics\":{\"ext-bugs\":4}}]");
		awaitBody("p/ext/metric-file-distribution/?metric-name=ExtBugs&file-regexes=B.*", "[4.0]");
		sendAsAdmin("POST", "api/external-metrics", "[{\"metricId\":\"ext-ante\",\"analysisGroup\":\"ExtGroup\","
				+ "\"metricDirectoryEntry\":{\"name\":\"ExtAnte\"}}]");
		sendAsAdmin("PUT", "api/analysis-profiles",
				String.format(PROFILE, "\"ExtAnte\":\"true\",\"ExtBugs\":\"true\",\"ExtLater\":\"true\""));
		String later = "[{\"path\":\"A.java\",\"metrics\":{\"ext-later\":2}}]";
		// Until the metric update merges, the project schema lacks ExtLater and the upload is
		// refused with 400; after update-metrics-in-project-partition integrates, the same upload
		// gets 204.
		assertEquals(400, sendAsAdmin("POST", SESSION + "/auto-create/external-metrics?partition=l", later).statusCode());
		assertEquals(204, sendAsAdmin("POST", "api/projects/ext/metric-update", null).statusCode());
		awaitStatus("update-metrics-in-project-partition", "INTEGRATED");
		assertEquals(204, sendAsAdmin("POST", SESSION + "/auto-create/external-metrics?partition=l", later).statusCode());
		// ExtBugs of B.java still reads 4.0 after the schema grew.
		assertEquals("[4.0]", getAsAdmin("p/ext/metric-file-distribution/?metric-name=ExtBugs&file-regexes=B.*").body());
		// The column selected by metric-indexes=5 reads NaN at commitTime, stored before the
		// schema grew, and 4.0 in a later row.
		String history = getAsAdmin("p/ext/metric-history-csv/B.java?metric-indexes=5").body();
		assertTrue(history.startsWith(commitTime + ",NaN") && history.contains(",4.0"), history);
	}

	/**
	 * A whole number uploaded through the import infos is stored as the metric's number and read by its distribution;
	 * after a newer upload of the metric is deleted, the older value shows again.
	 */
	@Test
	public void testWholeNumberMetricValue() throws Exception {
		// The integer 3 is stored as a number and the distribution shows 3.0.
		sendAsAdmin("POST", SESSION + "/auto-create/import-infos?partition=whole",
				"{\"infos\":[{\"type\":\"metrics\",\"path\":\"A.java\",\"metrics\":{\"ext-bugs\":3}}]}");
		String distribution = "p/ext/metric-file-distribution/?metric-name=ExtBugs&file-regexes=A.*";
		awaitBody(distribution, "[3.0]");
		// Partition newer uploads 5 for the same file; after it is deleted the distribution falls
		// back to 3.0 from partition whole.
		sendAsAdmin("POST", SESSION + "/auto-create/external-metrics?partition=newer",
				"[{\"path\":\"A.java\",\"metrics\":{\"ext-bugs\":5}}]");
		awaitBody(distribution, "[5.0]");
		assertEquals("success", sendAsAdmin("DELETE", "p/ext/external-result-upload/?partition=newer", null).body());
		awaitBody(distribution, "[3.0]");
	}

	/** Uploaded findings of a described type are merged at the upload commit and seen by the findings delta. */
	@Test
	public void testExternalFindingsInDelta() throws Exception {
		// The finding type ext.unused is described first, so findings referencing it are accepted.
		sendAsAdmin("POST", "api/external-findings/descriptions", "{\"typeId\":\"ext.unused\",\"name\":\"Unused\"}");
		assertEquals(204, sendAsAdmin("POST", SESSION + "/auto-create/external-findings?partition=ext-lint",
				"[{\"path\":\"A.java\",\"findings\":[{\"findingTypeId\":\"ext.unused\",\"message\":\"Unused a\","
						+ "\"startLine\":1,\"endLine\":1}]}]").statusCode());
		// Waits for the merge log before reading the findings delta from main:1000 to HEAD, which
		// then holds the message.
		awaitStatus("ext-lint", "Added finding");
		assertTrue(getAsAdmin("api/projects/ext/findings/delta?uniform-path=&t1=main:1000&t2=main:HEAD").body()
				.contains("\"message\":\"Unused a\""));
	}
}
