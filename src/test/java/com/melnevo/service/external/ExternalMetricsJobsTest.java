/*
 * Registers an external metric description and builds a profile whose quality indicator uses it,
 * with a project on a one-commit local repository. It then tests the description jobs, their zip
 * export and reimport, and uploads of metric values through an external-analysis session. All
 * tests share the setup's metric id cov with the name Coverage and the recorded commit time that
 * the upload session refers to. Tests add and delete further descriptions of their own, but
 * Coverage stays because deleting it is refused while the profile uses it.
 */
package com.melnevo.service.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.getBaseUrl;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** External metric descriptions, their export and import, and uploads of metric values, through the server. */
public class ExternalMetricsJobsTest {

	/** The descriptions job. */
	private static final String METRICS = "api/external-metrics";

	/** The import and export job. */
	private static final String IMPORT_EXPORT = "custom-metrics-import-export";

	/** The timestamp of the repository's commit. */
	private static long commitTime;

	/** Describes a metric, makes a profile using it and a project of it on a one-commit repository. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		try (Git git = Git.init().setInitialBranch("main").setDirectory(folder).call()) {
			Files.writeString(new File(folder, "A.java").toPath(), "class A {\n}\n");
			Files.writeString(new File(folder, "B.java").toPath(), "class B {\n}\n");
			git.add().addFilepattern(".").call();
			// Git gives the commit time in seconds, so it is multiplied by 1000 for milliseconds,
			// the form the session revision and the CSV row use below.
			commitTime = git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call()
					.getCommitTime() * 1000L;
		}
		assertEquals(204, sendAsAdmin("POST", METRICS, "[{\"metricId\":\"cov\",\"analysisGroup\":\"Ext\","
				+ "\"metricDirectoryEntry\":{\"name\":\"Coverage\"}}]").statusCode());
		sendAsAdmin("POST", "api/external-credentials",
				"{\"credentialsName\":\"em-repo\",\"uri\":\"" + folder.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"EmJava\",\"languages\":[\"JAVA\"],\"tools\":"
				+ "[\"CUSTOM_METRICS\"],\"qualityIndicators\":[{\"name\":\"I\",\"groups\":[{\"name\":\"Ext\","
				+ "\"options\":{\"Coverage\":\"true\"}}]}]}");
		sendAsAdmin("POST", "api/projects", "{\"id\":\"em\",\"name\":\"em\",\"analysisProfileName\":\"EmJava\","
				+ "\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"em-repo\"}}]}");
		// Waits until the branch list holds main, so the project's history exists before uploads
		// refer to it.
		awaitBody("api/projects/em/branches", "\"main\"");
	}

	/** Descriptions are listed, refused when invalid or of a used id, and deleted unless a profile uses them. */
	@Test
	public void testDescriptions() throws Exception {
		assertTrue(getAsAdmin("external-metric").body().contains("\"metricId\":\"cov\""));
		// A metric id containing a space is rejected with an error text.
		assertTrue(sendAsAdmin("POST", METRICS, "[{\"metricId\":\"a b\",\"analysisGroup\":\"Ext\","
				+ "\"metricDirectoryEntry\":{\"name\":\"X\"}}]").body().startsWith("Invalid external metric entry"));
		// Reusing the id cov under a different name is rejected as well.
		assertTrue(sendAsAdmin("POST", METRICS, "[{\"metricId\":\"cov\",\"analysisGroup\":\"Ext\","
				+ "\"metricDirectoryEntry\":{\"name\":\"Other\"}}]").body().startsWith("Invalid external metric desc"));
		// Deletion goes by metric name, not id, and is refused while a profile still lists the
		// metric.
		assertEquals("External metric \"Coverage\" is still used in analysis profile(s) [EmJava]",
				sendAsAdmin("DELETE", METRICS + "/Coverage", null).body());
		sendAsAdmin("POST", METRICS, "[{\"metricId\":\"gone\",\"analysisGroup\":\"G\",\"metricDirectoryEntry\":"
				+ "{\"name\":\"Gone\"}}]");
		assertEquals("success", sendAsAdmin("DELETE", "external-metric/Gone", null).body());
		assertFalse(getAsAdmin(METRICS).body().contains("Gone"));
	}

	/** An exported description that was deleted comes back with the import of the export. */
	@Test
	public void testExportImport() throws Exception {
		sendAsAdmin("POST", METRICS, "[{\"metricId\":\"kept\",\"analysisGroup\":\"G\",\"metricDirectoryEntry\":"
				+ "{\"name\":\"Kept\"}}]");
		String basic = "Basic " + Base64.getEncoder().encodeToString(
				("admin:" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
		HttpClient client = HttpClient.newHttpClient();
		// The export is read as bytes because it is a zip archive, which is uploaded again
		// unchanged.
		byte[] zip = client.send(HttpRequest.newBuilder(URI.create(getBaseUrl() + IMPORT_EXPORT))
				.header("Authorization", basic).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		sendAsAdmin("DELETE", METRICS + "/Kept", null);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The multipart body is assembled as bytes so no string encoding alters the binary zip,
		// and b is the boundary.
		body.write(("--b\r\nContent-Disposition: form-data; name=\"metrics-descriptions-import-file\"; "
				+ "filename=\"m.zip\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip);
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(getBaseUrl() + IMPORT_EXPORT))
				.header("Authorization", basic).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		assertTrue(getAsAdmin(METRICS).body().contains("\"name\":\"Kept\""));
	}

	/** Values uploaded in two uploads of a session show in the metric jobs once it commits; a wrong type is refused. */
	@Test
	public void testUpload() throws Exception {
		String session = "api/projects/em/external-analysis/session/";
		// Opening a session names the partition m and the revision as branch main at the commit
		// time, and the body is the new session id.
		String id = sendAsAdmin("POST", session + "?partition=m&t=main:" + commitTime, null).body();
		assertEquals(204, sendAsAdmin("POST", session + id + "/external-metrics",
				"[{\"path\":\"A.java\",\"metrics\":{\"cov\":0.75}}]").statusCode());
		assertEquals(204, sendAsAdmin("POST", session + id + "/external-metrics",
				"[{\"path\":\"B.java\",\"metrics\":{\"cov\":0.5}}]").statusCode());
		// Both uploads go into one session, and posting to the session path itself commits it.
		assertEquals(204, sendAsAdmin("POST", session + id, null).statusCode());
		// The CSV row is the commit time followed by the two chosen metrics, the second being the
		// uploaded 0.75 for A.java, so waiting on 0.75 waits for the commit to be processed.
		String csv = awaitBody("p/em/metric-history-csv/A.java?metric-indexes=0&metric-indexes=4", "0.75");
		assertEquals(commitTime + ",2.0,0.75", csv.trim());
		// The distribution gives one value per file regex in order: 0.75 for A and 0.5 for B.
		assertEquals("[0.75,0.5]", getAsAdmin("p/em/metric-file-distribution/?metric-name=Coverage"
				+ "&file-regexes=A.*&file-regexes=B.*").body());
		// Adding straight into the partition with a string value for a numeric metric is refused
		// with this message.
		assertTrue(sendAsAdmin("PUT", "p/em/add-external-metrics?partition=m",
				"[{\"path\":\"A.java\",\"metrics\":{\"cov\":\"high\"}}]").body()
				.startsWith("Upload of non-numeric value of type String for numeric metric cov"));
	}
}
