/*
 * Builds a two-commit Git repository once for all tests, registers it as project tia with a Git
 * connector, waits for its analysis and uploads testwise coverage for the first commit, then
 * checks the test impact endpoints over HTTP. The steps in createProject run in a fixed order: the
 * analysis result has to be readable before the coverage upload starts, and the last wait ensures
 * the upload was processed before any test reads it. The helpers test and commit build the report
 * JSON and the source file. The helper paths reduces an endpoint's JSON answer to the comma-joined
 * test paths that the assertions compare.
 */
package com.melnevo.service.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.commitAll;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.postFileAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test impact on a Java project whose second commit changes the methods a and b; testwise coverage of the first commit
 * has testA covering a, testAB covering a and b, and the failed testC covering the unchanged c.
 */
public class TestImpactJobsTest {

	/** The query of the changes of the second commit. */
	private static final String CHANGES = "api/projects/tia/impacted-tests?baseline=main:1000000&end=main:2000000";

	/** Creates the project, waits for its analysis and uploads the testwise coverage. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		Git git = Git.init().setDirectory(folder).setInitialBranch("main").call();
		// The queries refer to these commits as main:1000000 and main:2000000; the second commit
		// turns the return values of a and b from 1 and 2 into 10 and 20 and leaves c unchanged.
		commit(git, folder, "1", "2", 1000);
		commit(git, folder, "10", "20", 2000);
		// Backslashes become forward slashes so a Windows path needs no JSON escaping inside the
		// uri string.
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"tia-repo\",\"uri\":\""
				+ folder.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Tia\",\"languages\":[\"JAVA\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"tia\",\"name\":\"tia\",\"analysisProfileName\":"
				+ "\"Tia\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"tia-repo\"}}]}").statusCode());
		// Waits until the test gaps up to main's head show an untested change, so the coverage
		// upload below starts only once the analysis has produced results.
		awaitBody("api/projects/tia/test-gaps.csv?baseline=main:1000000&end=main:HEAD", "Untested change");
		assertEquals(204, postFileAsAdmin("api/projects/tia/external-analysis/session/auto-create/report"
				+ "?format=TESTWISE_COVERAGE&partition=Unit&t=main:1000000", "report", "{\"tests\":["
				+ test("testA", 2, "PASSED", "2-4") + "," + test("testAB", 10, "PASSED", "3,7") + ","
				+ test("testC", 1, "FAILURE", "11") + "]}").statusCode());
		// The upload is answered with 204 before it is processed, so this waits until testC's
		// failure is readable.
		awaitBody("p/tia/test-executions/com/ATest/testC?partition=Unit", "FAILURE");
	}

	/** Returns a test of a testwise coverage report that covered the lines of src/A.java. */
	private static String test(String name, double seconds, String result, String lines) {
		return "{\"uniformPath\":\"com/ATest/" + name + "\",\"duration\":" + seconds + ",\"result\":\"" + result
				+ "\",\"message\":\"java.lang.AssertionError: expected 3\\n\\tat com.ATest." + name + "(ATest.java:7)\","
				+ "\"paths\":[{\"path\":\"src\",\"files\":[{\"fileName\":\"A.java\","
				+ "\"coveredLines\":\"" + lines + "\"}]}]}";
	}

	/** Commits src/A.java whose methods a and b return the values, at the second. */
	private static void commit(Git git, File folder, String a, String b, long second) throws Exception {
		File file = new File(folder, "src/A.java");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "class A {\n\tint a() {\n\t\treturn " + a + ";\n\t}\n\n\tint b() {\n\t\treturn "
				+ b + ";\n\t}\n\n\tint c() {\n\t\treturn 3;\n\t}\n}\n");
		// The message carries TIA- and the second, so the second commit names issue TIA-2000,
		// which issueSummary queries.
		commitAll(git, "TIA-" + second + " change a and b", second);
	}

	/**
	 * The upload wrote executions with history and stack traces, the covering tests of each method and the methods
	 * with coverage of a file.
	 */
	@Test
	public void testwiseCoverage() throws Exception {
		assertTrue(getAsAdmin("api/projects/tia/impacted-tests/stacktrace?uniform-path=com/ATest/testC&partition=Unit")
				.body().startsWith("{\"exceptionType\":\"java.lang.AssertionError\",\"message\":\"expected 3\","
						+ "\"frames\":[{\"className\":\"com.ATest\",\"methodName\":\"testC\",\"fileName\":\"ATest.java\",\"line\":7"));
		// A test the report never named has no stack trace and gets 404.
		assertEquals(404, getAsAdmin("api/projects/tia/impacted-tests/stacktrace?uniform-path=com/ATest/testX&partition=Unit")
				.statusCode());
		assertTrue(getAsAdmin("p/tia/methods-with-testwise-coverage/src/A.java?t=main:1000000").body().endsWith(
				"{\"name\":\"c\",\"location\":{\"uniformPath\":\"src/A.java\",\"region\":{\"start\":65,\"end\":88}},"
						+ "\"lineRegion\":{\"start\":10,\"end\":12}}]"));
		assertTrue(getAsAdmin("p/tia/test-history/com/ATest/testC?partition=Unit").body()
				.contains("\"testHistory\":[{\"testExecution\":{\"uniformPath\":\"com/ATest/testC\",\"durationSeconds\":1.0,"
						+ "\"result\":\"FAILURE\""));
		assertEquals("{\"Unit\":[\"com/ATest/testA\",\"com/ATest/testAB\"]}",
				getAsAdmin("p/tia/testwise-coverage/src/A.java?startOffset=11&endOffset=34&t=main:1000000").body());
	}

	/**
	 * The tests covering the changes come first: per time, the quick testA before testAB; by coverage alone, testAB
	 * covering both changes; the failed test only where asked for, or through the legacy path, and unchanged tests
	 * last where asked for.
	 */
	@Test
	public void impactedTests() throws Exception {
		// By default only tests covering the changed a or b are returned, ordered by duration:
		// testA at 2 seconds comes before testAB at 10; testC, which covers only c, is left out.
		assertEquals("com/ATest/testA,com/ATest/testAB", paths(getAsAdmin(CHANGES).body()));
		// ADDITIONAL_COVERAGE puts testAB first because it covers both changes, then testA, which
		// adds nothing new; include-non-impacted appends testC.
		assertEquals("com/ATest/testAB,com/ATest/testA,com/ATest/testC", paths(getAsAdmin(CHANGES
				+ "&prioritization-strategy=ADDITIONAL_COVERAGE&include-non-impacted=true").body()));
		// The legacy path answers with the failed testC first, followed by testA and testAB.
		assertEquals("com/ATest/testC,com/ATest/testA,com/ATest/testAB", paths(getAsAdmin(CHANGES
				.replace("api/projects/tia/impacted-tests", "p/tia/test-impact")).body()));
		// An end of main:HEAD instead of a fixed timestamp is refused with 412.
		assertEquals(412, getAsAdmin(CHANGES.replace("2000000", "HEAD")).statusCode());
	}

	/** Clusters group the available tests; tests unknown to the server are new; an empty list is refused. */
	@Test
	public void clusters() throws Exception {
		// testD is absent from the uploaded coverage; testAB goes into cluster slow, and testA and
		// testD go into cluster fast.
		String body = sendAsAdmin("PUT", CHANGES, "[{\"uniformPath\":\"com/ATest/testAB\",\"clusterId\":\"slow\"},"
				+ "{\"uniformPath\":\"com/ATest/testA\",\"clusterId\":\"fast\"},{\"uniformPath\":\"com/ATest/testD\","
				+ "\"clusterId\":\"fast\"}]").body();
		// Cluster fast comes first in the answer although slow was listed first in the request.
		assertTrue(body.startsWith("[{\"clusterId\":\"fast\""), body);
		assertEquals("com/ATest/testA,com/ATest/testD,com/ATest/testAB", paths(body));
		// testD, which the server does not know, is selected as ADDED_OR_MODIFIED_TEST.
		assertTrue(body.contains("\"uniformPath\":\"com/ATest/testD\",\"selectionReason\":\"ADDED_OR_MODIFIED_TEST\""), body);
		assertEquals("Available tests must not be empty.", sendAsAdmin("PUT", CHANGES, "[]").body());
	}

	/** A report that is no JSON fails its integration with the parser's message. */
	@Test
	public void malformedReport() throws Exception {
		// The body is cut off after the opening bracket; the upload is still answered with 204,
		// fails only when processed, and is kept apart under its own partition Broken.
		assertEquals(204, postFileAsAdmin("api/projects/tia/external-analysis/session/auto-create/report"
				+ "?format=TESTWISE_COVERAGE&partition=Broken&t=main:2000000", "report", "{\"tests\":[").statusCode());
		assertTrue(awaitBody("api/projects/tia/external-analysis/status/partitions/Broken", "\"hasErrors\":true")
				.contains("\"hasErrors\":true"));
		assertTrue(getAsAdmin("api/projects/tia/external-analysis/status/commits/main:2000000").body()
				.contains("Failed to parse report: The testwise coverage report is no valid JSON"));
	}

	/** The test gaps of an issue are those of the files its commits changed: two untested changes beside c. */
	@Test
	public void issueSummary() throws Exception {
		String summary = getAsAdmin("api/projects/tia/issues/TIA-2000/tga-summary").body();
		assertTrue(summary.contains("\"numberOfTestGaps\":2") && summary.contains("\"numberOfChangedMethods\":3"),
				summary);
	}

	/** Returns the uniform paths of the tests of the impacted tests JSON, joined by commas. */
	private static String paths(String json) {
		List<String> paths = new ArrayList<>();
		// Collects every uniformPath value in the order it appears, including those nested inside
		// clusters; a body without any gives the empty string.
		Matcher matcher = Pattern.compile("\"uniformPath\":\"([^\"]*)\"").matcher(json);
		while (matcher.find()) {
			paths.add(matcher.group(1));
		}
		return String.join(",", paths);
	}
}
