/*
 * Drives the server's quality report endpoints over HTTP as the administrator, checking returned
 * JSON, text and status codes. Each test first creates the "Java" analysis profile, then calls
 * analyse, which builds a one-commit Git repository in the test's temporary folder, registers a
 * project on it and blocks until metric history exists, so slide requests run against analysed
 * data. uploadImage and adminRequest build raw requests where a multipart body or a byte response
 * is needed, both signing in through the same Basic header. Each test uses its own project ids,
 * rp0 to rp3.
 */
package com.melnevo.service.reports;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.commitAll;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.ServiceMain;
import org.solmerio.engine.service.TestServer;

/** Tests the quality report and slide jobs over HTTP. */
public class QualityReportJobsTest {

	/** The report profile on project rp1 from time 1500 to 2000. */
	private static final String PROFILE = "\"reportProfile\":{\"defaultProjectSetting\":{\"projectOrAlias\":\"rp1\"},"
			+ "\"baselineWithType\":{\"timestamp\":1500},\"endWithType\":{\"timestamp\":2000}}";

	/**
	 * A report is refused with the validator's message until its project has an analysed commit; then a report with
	 * two image slides is created, read and saved as a copy owned by its creator, and its slide images are stored,
	 * rendered and served.
	 */
	@Test
	public void testReportLifecycle(@TempDir File folder) throws Exception {
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Java\",\"languages\":[\"JAVA\"]}");
		// rp0 gets no Git connector, so it never has an analysed commit, and the report below on
		// rp0 is refused with the validator's text.
		assertEquals(201, sendAsAdmin("POST", "api/projects",
				"{\"id\":\"rp0\",\"name\":\"Shop\",\"analysisProfileName\":\"Java\"}").statusCode());
		HttpResponse<String> refused = sendAsAdmin("POST", "api/quality-reports", "{\"metaInfo\":{\"name\":\"r\"},"
				+ PROFILE.replace("rp1", "rp0") + "}");
		assertEquals("Cannot create report for project rp0 until first commit is analyzed.", refused.body());
		// The valid reports below use rp1, which analyse gives one analysed commit.
		analyse(folder, "rp1", "class A {}");

		// Template for one image slide: the first %s is the title, the second the image id.
		String slide = "{\"slideType\":\"image-slide\",\"slideParameters\":{\"slideTitle\":\"%s\",\"imageId\":\"%s\"}}";
		// The body of a successful create is the new report's id, which the later calls put in
		// their paths.
		String id = sendAsAdmin("POST", "api/quality-reports", "{\"metaInfo\":{\"name\":\"r\"}," + PROFILE
				+ ",\"slides\":[" + String.format(slide, "A", "a.png") + "," + String.format(slide, "B", "b.png") + "]}")
				.body();
		assertTrue(getAsAdmin("api/quality-reports/" + id).body().contains("\"slideTitle\":\"B\""));
		// Save-as answers with the id of the new copy.
		String copy = sendAsAdmin("POST", "quality-report-save-as/" + id, "{\"sourceReportId\":\"" + id
				+ "\",\"metaInfo\":{\"name\":\"copy\"}," + PROFILE + "}").body();
		assertTrue(getAsAdmin("api/quality-reports").body().contains("\"id\":\"" + copy + "\",\"name\":\"copy\""));
		assertTrue(getAsAdmin("api/quality-reports/" + copy).body().contains("\"isDraft\":true"));
		// The copy's OWNER role goes to the requesting user, here admin.
		assertTrue(getAsAdmin("api/roles/basic-role-assignments/" + copy + "?permission-scope=REPORTS").body()
				.contains("{\"roleName\":\"OWNER\",\"subjectType\":\"USER\",\"subjectId\":\"admin\"}"));
		// The path names the copy while sourceReportId names the original; this mismatch gives
		// 400.
		assertEquals(400, sendAsAdmin("POST", "quality-report-save-as/" + copy, "{\"sourceReportId\":\"" + id
				+ "\",\"metaInfo\":{\"name\":\"other\"}," + PROFILE + "}").statusCode());
		// The body carries the original's id but the path names the copy; the next check shows the
		// original keeps its name "r", so the path decides which report is updated.
		assertEquals(204, sendAsAdmin("PUT", "api/quality-reports/" + copy, "{\"metaInfo\":{\"id\":\"" + id
				+ "\",\"name\":\"c2\"}," + PROFILE + "}").statusCode());
		assertTrue(getAsAdmin("api/quality-reports").body().contains("\"id\":\"" + id + "\",\"name\":\"r\""));

		byte[] image = drawChart();
		assertEquals("a.png", uploadImage(id, "a.png", image).body());
		// An empty image upload is rejected with 400.
		assertEquals(400, uploadImage(id, "b.png", new byte[0]).statusCode());
		// Rendering an image slide gives its title, empty comments and the URL under which the
		// stored image is served.
		assertEquals("{\"slideTitle\":\"A\",\"comments\":\"\",\"imageUrl\":\"api/reports/" + id + "/images/a.png\"}",
				sendAsAdmin("POST", "api/reports/" + id + "/slides/image-slide", "{\"parameters\":"
						+ "{\"slideTitle\":\"A\",\"imageId\":\"a.png\"}," + PROFILE + "}").body());
		// Read as bytes, not text, so the PNG can be compared exactly with what was uploaded.
		assertArrayEquals(image, HttpClient.newHttpClient().send(adminRequest("api/reports/" + id + "/images/a.png")
				.build(), HttpResponse.BodyHandlers.ofByteArray()).body());
	}

	/**
	 * The finding detail slide shows a finding of the analysed project with its code and the log entry of the commit
	 * that introduced it; an unknown finding gives an empty slide and an unknown project a bad request.
	 */
	@Test
	public void testFindingDetailSlide(@TempDir File folder) throws Exception {
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Java\",\"languages\":[\"JAVA\"]}");
		analyse(folder, "rp2", "class B {\n  // TODO fix \"x\"\n}\n");
		String findings = getAsAdmin("api/projects/rp2/findings/list?uniform-path=&recursive=true").body();
		// (?s) lets .*? cross line breaks; the lazy match captures the first hex id in the list.
		// With no match, replaceAll returns the whole body unchanged.
		String findingId = findings.replaceAll("(?s).*?\"id\":\"([0-9A-F]+)\".*", "$1");
		String request = "{\"parameters\":{\"slideTitle\":\"F\",\"findingId\":\"%s\",\"projectBranchPath\":"
				+ "{\"projectOrAlias\":\"%s\",\"branch\":\"main\"}}," + PROFILE + "}";
		// The report id "x" in the path is not a created report, yet the slide is still rendered.
		String slide = sendAsAdmin("POST", "api/reports/x/slides/finding-detail-slide",
				String.format(request, findingId, "rp2")).body();
		// In Java source \\\" becomes \" in the JSON, the escaped quote inside the finding
		// message.
		assertTrue(slide.startsWith("{\"message\":\"Task tag: TODO fix \\\"x\\\"\",\"finding\":{\"id\":\"" + findingId
				+ "\",\"groupName\":\"Task Tags\""), slide);
		assertTrue(slide.contains("\"startLine\":2,\"endLine\":2,\"birthCommit\":{\"branchName\":\"main\",\"timestamp\":1000}"),
				slide);
		assertTrue(slide.contains("{\"text\":\"// TODO fix \\\"x\\\"\",\"line\":2,\"style\":\"COMMENT\"}"), slide);
		assertTrue(slide.contains("\"logEntry\":{\"logEntry\":{\"commit\":{\"branchName\":\"main\",\"timestamp\":1000}"),
				slide);
		// An unknown finding id is not an error: the slide comes back with an empty message and a
		// null finding.
		assertTrue(sendAsAdmin("POST", "api/reports/x/slides/finding-detail-slide",
				String.format(request, "NONE", "rp2")).body().startsWith("{\"message\":\"\",\"finding\":null"));
		// An unknown project, unlike an unknown finding, gives 400.
		assertEquals(400, sendAsAdmin("POST", "api/reports/x/slides/finding-detail-slide",
				String.format(request, findingId, "nope")).statusCode());
	}

	/**
	 * The metric bar chart slide shows the metrics of the analysed project at the baseline (before its commit: none)
	 * and the end, rated by the report's threshold configuration; an unknown configuration is a bad request.
	 */
	@Test
	public void testMetricBarChartSlide(@TempDir File folder) throws Exception {
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Java\",\"languages\":[\"JAVA\"]}");
		analyse(folder, "rp3", "class C {\n}\n");
		// Only Lines of Code gets thresholds: yellow from 1, red from 5, lower values better.
		sendAsAdmin("POST", "api/metric-threshold-configurations", "{\"name\":\"Small\",\"thresholds\":[{\"metric\":"
				+ "\"Lines of Code\",\"yellow\":1,\"red\":5,\"lowerIsBetter\":true}]}");
		// The baseline moves from 1500 to 500, before the commit at 1000, so no baseline values
		// exist; the %s placed before defaultProjectSetting becomes the threshold configuration
		// name.
		String request = "{\"parameters\":{\"slideTitle\":\"M\",\"metricNames\":[\"Lines of Code\",\"Number of Files\"],"
				+ "\"projectBranchPath\":{\"projectOrAlias\":\"rp3\"}}," + PROFILE.replace("rp1", "rp3").replace("1500", "500")
				.replace("{\"defaultProjectSetting", "{\"thresholdProfileName\":\"%s\",\"defaultProjectSetting") + "}";
		String value = "{\"metricName\":\"%s\",\"valueType\":\"NUMERIC\",\"value\":%s}";
		// "class C {\n}\n" has 2 lines, which is at least yellow 1 and below red 5, so YELLOW;
		// Number of Files is 1 and has no threshold, so UNKNOWN with null limits.
		assertEquals("{\"slideTitle\":\"M\",\"metricResults\":[{\"metricName\":\"Lines of Code\",\"baselineValue\":null,"
				+ "\"endValue\":" + String.format(value, "Lines of Code", "2.0") + ",\"assessment\":{\"color\":\"YELLOW\","
				+ "\"yellowThreshold\":1.0,\"redThreshold\":5.0}},{\"metricName\":\"Number of Files\",\"baselineValue\":null,"
				+ "\"endValue\":" + String.format(value, "Number of Files", "1.0") + ",\"assessment\":{\"color\":\"UNKNOWN\","
				+ "\"yellowThreshold\":null,\"redThreshold\":null}}],\"comments\":\"\"}",
				sendAsAdmin("POST", "api/reports/x/slides/metric-barchart-slide", String.format(request, "Small")).body());
		assertEquals("Threshold configuration None does not exist.",
				sendAsAdmin("POST", "api/reports/x/slides/metric-barchart-slide", String.format(request, "None")).body());
	}

	/** Creates the project with a Git repository in the folder whose one commit holds the file and waits for it. */
	private static void analyse(File folder, String projectId, String content) throws Exception {
		// The branch is named main because the slide checks expect "main" in branch names.
		try (Git git = Git.init().setInitialBranch("main").setDirectory(folder).call()) {
			Files.writeString(new File(folder, "A.java").toPath(), content);
			commitAll(git, "init", 1);
		}
		// The credentials take the project id as their name, which the connector's Account option
		// below refers to; backslashes become slashes so the folder works as a URI on Windows too.
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"" + projectId + "\",\"uri\":\""
				+ folder.getAbsolutePath().replace("\\", "/") + "\"}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"" + projectId + "\",\"name\":\"Shop\","
				+ "\"analysisProfileName\":\"Java\",\"connectors\":[{\"type\":\"Git\",\"options\":"
				+ "{\"Account\":\"" + projectId + "\"}}]}").statusCode());
		// Blocks until the metric history CSV contains a comma, taken here as the sign that the
		// commit was analysed.
		awaitBody("p/" + projectId + "/metric-history-csv/?metric-indexes=0", ",");
	}

	/** Returns a bar chart drawn as PNG. */
	private static byte[] drawChart() throws Exception {
		// 60 by 40 pixels, with a blue bar from (10,10) that is 30 high, so it ends at the bottom
		// edge.
		BufferedImage chart = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = chart.createGraphics();
		graphics.setColor(Color.BLUE);
		graphics.fillRect(10, 10, 15, 30);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", png);
		return png.toByteArray();
	}

	/** Uploads the image as the administrator in the multipart field of slide images. */
	private static HttpResponse<String> uploadImage(String reportId, String fileName, byte[] image) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Multipart body with boundary "b": part headers, a blank line and then the raw bytes; the
		// lines must end in CRLF.
		body.write(("--b\r\nContent-Disposition: form-data; name=\"slide-image\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(image);
		// The closing delimiter is the boundary followed by "--".
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		return HttpClient.newHttpClient().send(adminRequest("api/reports/" + reportId + "/images")
				.header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Returns a request to the path with the administrator's login. */
	private static HttpRequest.Builder adminRequest(String path) throws Exception {
		// Basic authentication: "user:password" in UTF-8, Base64-encoded.
		return HttpRequest.newBuilder(URI.create(TestServer.getBaseUrl() + path)).header("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((ServiceMain.ADMIN_USERNAME + ":" + TestServer.ADMIN_PASSWORD)
						.getBytes(StandardCharsets.UTF_8)));
	}
}
