/*
 * Integration tests of the architecture services on one project, arch, in which the class
 * shop.ui.View imports shop.data.Store. Setup commits the two files to a Git repository, registers
 * it as credentials and waits until the test server shows the branch main. The tests build
 * architecture definitions in JSON from a template with one policy from ui to data. Each upload's
 * analysis is awaited by polling the progress endpoint. Overviews, assessments, findings,
 * conversions and downloads are then checked against exact JSON fragments, always with the
 * administrator's login.
 */
package com.melnevo.service.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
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

/** The architecture jobs on an analyzed Java project whose package ui imports the package data. */
public class ArchitectureJobsTest {

	/** An architecture of the components ui and data, with the given policy type from ui to data. */
	private static final String ARCHITECTURE = "{\"name\":\"layers\",\"components\":[{\"name\":\"ui\",\"includes\":"
			+ "[\"shop\\\\.ui\\\\..*\"]},{\"name\":\"data\",\"includes\":[\"shop\\\\.data\\\\..*\"]}],"
			+ "\"policies\":[{\"source\":\"ui\",\"target\":\"data\",\"type\":\"%s\"}]}";

	/** Creates the repository and the project on it, and waits for its analysis. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		try (Git git = Git.init().setInitialBranch("main").setDirectory(folder).call()) {
			// The folders src/ui and src/data differ from the packages shop.ui and shop.data.
			// Type-based patterns therefore match package names, and file-based ones match paths.
			new File(folder, "src/ui").mkdirs();
			new File(folder, "src/data").mkdirs();
			Files.writeString(new File(folder, "src/ui/View.java").toPath(),
					"package shop.ui;\n\nimport shop.data.Store;\nimport java.util.List;\n\nclass View {}\n");
			Files.writeString(new File(folder, "src/data/Store.java").toPath(), "package shop.data;\n\nclass Store {}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
		}
		// Backslashes become forward slashes so that a Windows path stays valid in JSON and as a
		// URI.
		sendAsAdmin("POST", "api/external-credentials",
				"{\"credentialsName\":\"arch-repo\",\"uri\":\"" + folder.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Java\",\"languages\":[\"JAVA\"]}");
		// 201 confirms that the project was created. No default branch is given, and the wait
		// below expects main as the live branch.
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"arch\",\"name\":\"arch\",\"analysisProfileName\":"
				+ "\"Java\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"arch-repo\"}}]}").statusCode());
		// Waiting until main is a live branch makes sure the repository has been read before any
		// architecture is uploaded.
		awaitBody("api/projects/arch/branches", "\"liveBranches\":[\"main\"]");
	}

	/** Posts the form parameter as the administrator. */
	private static HttpResponse<String> postForm(String path, String parameter, String value) throws Exception {
		// The value is URL-encoded because the architecture JSON holds quotes, braces and
		// backslashes.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.getBaseUrl() + path))
				.POST(HttpRequest.BodyPublishers.ofString(parameter + "=" + URLEncoder.encode(value,
						StandardCharsets.UTF_8)))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
						("admin:" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8)))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Uploads the architecture with the policy type at the path and waits until it is analyzed. */
	private static void upload(String path, String policyType) throws Exception {
		// The policy type also serves as the upload's message, which uploadInfosAndConversion
		// reads back. 204 only means the upload was accepted, so its analysis is awaited next.
		assertEquals(204, sendAsAdmin("POST", "api/projects/arch/architectures?message=" + policyType,
				"{\"uniformPath\":\"" + path + "\",\"architecture\":" + String.format(ARCHITECTURE, policyType) + "}")
				.statusCode());
		awaitAnalysis(path);
	}

	/** Waits until the upload progress no longer lists the architecture. */
	private static void awaitAnalysis(String path) throws Exception {
		// The loop stops once the progress no longer names the path, after at most 300 polls 100
		// ms apart. The progress must then be the empty object, meaning no other upload is still
		// pending.
		for (int i = 0; i < 300 && getAsAdmin("api/projects/arch/architecture-analysis-progress").body().contains(path);
				i++) {
			Thread.sleep(100);
		}
		assertEquals("{}", getAsAdmin("api/projects/arch/architecture-analysis-progress").body());
	}

	/**
	 * The overview lists the uploaded architectures with their violations: the forbidden import of ui on data is a
	 * violation in the file of ui, the allowed one is none; the legacy path and the assessment of a posted architecture
	 * agree; a deleted architecture leaves the overview.
	 */
	@Test
	public void overviewAndAssessment() throws Exception {
		// Each upload waits for its own analysis, so the overview sees both of them finished.
		upload("views/deny.architecture", "DENY");
		upload("views/allow.architecture", "ALLOW");
		String overview = getAsAdmin("api/projects/arch/architectures/assessments").body();
		assertTrue(overview.contains("{\"uniformPath\":\"views/deny.architecture\",\"changeType\":\"NONE\","
				+ "\"isRepositoryArchitecture\":true,\"violations\":1") && overview.contains(
						"{\"uniformPath\":\"views/allow.architecture\",\"changeType\":\"NONE\",\"isRepositoryArchitecture\""
								+ ":true,\"violations\":0"), overview);
		String violation = "\"violations\":[{\"source\":\"shop.ui.View\",\"target\":\"shop.data.Store\",\"files\":"
				+ "[\"src/ui/View.java\"]}]";
		// The slash in the uniform path is sent as %2F so that it stays a single path parameter.
		assertTrue(getAsAdmin("api/projects/arch/architectures/assessments/views%2Fdeny.architecture").body()
				.contains(violation));
		// The legacy path takes the uniform path unencoded. The allowed import counts once as
		// allowed and never as a violation.
		assertTrue(getAsAdmin("p/arch/arch-assessment/views/allow.architecture").body().contains(
				"\"violations\":[],\"allowedCount\":1"));
		// An architecture posted to assessments is assessed at once without being stored, and it
		// gives the same violation as the uploaded DENY one.
		assertTrue(sendAsAdmin("POST", "api/projects/arch/architectures/assessments", String.format(ARCHITECTURE,
				"DENY")).body().contains(violation));
		assertEquals("success", sendAsAdmin("DELETE", "p/arch/architecture-upload/views%2Fallow.architecture", null)
				.body());
		// A deletion is analyzed like an upload, so the progress is awaited before the listing is
		// checked.
		awaitAnalysis("views/allow.architecture");
		assertTrue(!getAsAdmin("p/arch/arch-assessment/?list=true").body().contains("views/allow"));
	}

	/**
	 * Uploaded architectures that create findings of violations and orphans have them in the violating and the orphan
	 * files.
	 */
	@Test
	public void violationAndOrphanFindings() throws Exception {
		// The template has no findingCreation field, so this inserts it right after the name.
		String architecture = String.format(ARCHITECTURE, "DENY").replace("{\"name\":\"layers\"",
				"{\"name\":\"layers\",\"findingCreation\":\"VIOLATIONS_AND_ORPHANS\"");
		for (String path : new String[] { "violations", "orphans" }) {
			assertEquals(204, sendAsAdmin("POST", "api/projects/arch/architectures?message=findings", "{\"uniformPath\":\""
					+ path + ".architecture\",\"architecture\":" + architecture + "}").statusCode());
			awaitAnalysis(path + ".architecture");
			// After the first round, the data pattern is replaced by none, a regex that matches no
			// type. The second architecture, orphans, therefore leaves shop.data.Store in no
			// component.
			architecture = architecture.replace("shop\\\\.data\\\\..*", "none");
		}
		// An empty uniform-path together with recursive=true lists the findings of the whole
		// project.
		String findings = getAsAdmin("api/projects/arch/findings/list?uniform-path=&recursive=true").body();
		assertTrue(findings.contains("Dependency from shop.ui.View to shop.data.Store violates the architecture "
				+ "violations.architecture\",\"location\":{\"type\":\"element\",\"uniformPath\":\"src/ui/View.java\"")
				&& findings.contains("shop.data.Store belongs to no component of the architecture orphans.architecture\","
						+ "\"location\":{\"type\":\"element\",\"uniformPath\":\"src/data/Store.java\""), findings);
	}

	/**
	 * Uploads are listed with their commit and message; a file list is converted to an architecture of one component;
	 * a malformed architecture and a path without the extension are refused.
	 */
	@Test
	public void uploadInfosAndConversion() throws Exception {
		upload("deny.architecture", "DENY");
		assertTrue(getAsAdmin("api/projects/arch/external-uploads/architectures").body()
				.contains("\"message\":\"DENY\",\"uniformPaths\":[\"deny.architecture\"]"));
		// A file list with an empty line between its two paths becomes an architecture with a
		// single component named all, whose includes quote each path between \Q and \E.
		assertEquals(204, TestServer.postFileAsAdmin("api/projects/arch/architectures?format=FILE_LIST",
				"files.architecture", "src/ui/View.java\n\nsrc/data/Store.java\n").statusCode());
		String files = getAsAdmin("api/projects/arch/external-uploads/architectures/main:HEAD").body();
		// The body is JSON that holds the XML as a string, so its quotes and backslashes arrive
		// escaped.
		assertTrue(files.contains("<component height=\\\"200\\\" name=\\\"all\\\"") && files.contains(
				"<include>\\\\Qsrc/data/Store.java\\\\E</include>"), files);
		HttpResponse<String> malformed = TestServer.postFileAsAdmin("api/projects/arch/architectures", "bad.architecture",
				"<architecture><policy source=\"a\" target=\"b\"/></architecture>");
		// A policy between components that are never defined fails parsing with 500 and a fixed
		// message. A file name without the .architecture extension is refused with 400.
		assertEquals(500, malformed.statusCode());
		assertEquals("Failed to parse architecture!", malformed.body());
		assertEquals(400, TestServer.postFileAsAdmin("api/projects/arch/architectures", "a.txt", "").statusCode());
	}

	/** The editor download returns the architecture file; a policy to an unknown component is refused. */
	@Test
	public void editorDownload() throws Exception {
		HttpResponse<String> download = postForm("api/projects/arch/architectures/download", "architectureData",
				String.format(ARCHITECTURE, "DENY"));
		assertEquals(200, download.statusCode());
		// The download's file name is the architecture's name, layers, plus the extension.
		assertEquals("attachment; filename = layers.architecture",
				download.headers().firstValue("Content-Disposition").get());
		assertTrue(download.body().contains("<policy source=\"ui\" target=\"data\" type=\"DENY\"/>"), download.body());
		// Changing the target to db names a component the architecture does not define, so the
		// answer ends with an error text instead of a file.
		assertTrue(postForm("api/projects/arch/architectures/download", "architectureData",
				String.format(ARCHITECTURE, "DENY").replace("\"target\":\"data\"", "\"target\":\"db\"")).body()
				.endsWith("names an unknown component."));
	}

	/**
	 * A dependency goes to the innermost component and to the policy of the nearest parents; an element of no
	 * component is an orphan; a file-based architecture lifts the type dependencies to files.
	 */
	@Test
	public void assessmentRules() throws Exception {
		// core includes all of shop, and its child data includes shop.data. Store goes to data,
		// the innermost match, while the DENY policy from ui to core still applies to it because
		// core is data's parent.
		String nested = sendAsAdmin("POST", "api/projects/arch/architectures/assessments", "{\"name\":\"n\","
				+ "\"components\":[{\"name\":\"ui\",\"includes\":[\"shop\\\\.ui\\\\..*\"]},{\"name\":\"core\",\"includes\":"
				+ "[\"shop\\\\..*\"],\"components\":[{\"name\":\"data\",\"includes\":[\"shop\\\\.data\\\\..*\"]}]}],"
				+ "\"policies\":[{\"source\":\"ui\",\"target\":\"core\",\"type\":\"DENY\"}]}").body();
		assertTrue(nested.contains("{\"name\":\"data\",\"elements\":[\"shop.data.Store\"]") && nested.contains(
				"\"violations\":[{\"source\":\"shop.ui.View\",\"target\":\"shop.data.Store\""), nested);
		// With only ui defined, Store matches no include and is listed as an orphan.
		assertTrue(sendAsAdmin("POST", "api/projects/arch/architectures/assessments", "{\"name\":\"o\",\"components\":"
				+ "[{\"name\":\"ui\",\"includes\":[\"shop\\\\.ui\\\\..*\"]}]}").body()
				.endsWith("\"orphans\":[\"shop.data.Store\"]}"));
		// The patterns are turned into the folder paths src/ui/ and src/data/ and fileBased is
		// set, so the dependency from View to Store shows up between the two files.
		assertTrue(sendAsAdmin("POST", "api/projects/arch/architectures/assessments", String.format(ARCHITECTURE,
				"DENY").replace("shop\\\\.ui\\\\.", "src/ui/").replace("shop\\\\.data\\\\.", "src/data/")
				.replace("{\"name\":\"layers\"", "{\"name\":\"files\",\"fileBased\":true")).body().contains(
						"\"violations\":[{\"source\":\"src/ui/View.java\",\"target\":\"src/data/Store.java\""));
	}
}
