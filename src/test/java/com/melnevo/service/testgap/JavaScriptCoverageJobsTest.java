/*
 * Builds a repository with one JavaScript file of two functions, registers it as project js and
 * checks source-map storage and coverage upload for a bundle that maps back to that file. Coverage
 * is given in bundle coordinates, and each coverage test first stores SOURCE_MAP under the program
 * version its report names. Each test uses a version of its own, 1.0 to 4.0.
 */
package com.melnevo.service.testgap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.commitAll;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.postFileAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The source map and Istanbul coverage jobs on a JavaScript project with two functions, whose bundle
 * "function tested(x){return x+1}function untested(x){return x-1}" is mapped back by a source map.
 */
public class JavaScriptCoverageJobsTest {

	/** The query of the interval before the commit. */
	private static final String INTERVAL = "?baseline=main:1000000&end=main:HEAD";

	/** The source map of the bundle. */
	private static final String SOURCE_MAP = "{\"version\":3,\"file\":\"app.min.js\",\"sources\":[\"../src/app.js\"],"
			+ "\"names\":[],\"mappings\":\"AAAA,mBACC,UACD,CAEA,qBACC,UACD\"}";

	/** Istanbul coverage of the bundle in the version, in which only the function "tested" ran. */
	private static String coverage(String version) {
		// In the bundle, "function tested(x){return x+1}" fills columns 0 to 30 and "function
		// untested(x){return x-1}" the 32 columns from 30 to 62, which are the two fnMap
		// locations; f counts 3 calls of the first and none of the second, and the path app.min.js
		// is the file the source map declares.
		return "{\"metaData\":{\"programVersion\":\"" + version + "\"},\"/dist/app.min.js\":{\"path\":\"app.min.js\","
				+ "\"fnMap\":{\"0\":{\"loc\":{\"start\":{\"line\":1,\"column\":0},\"end\":{\"line\":1,\"column\":30}}},"
				+ "\"1\":{\"loc\":{\"start\":{\"line\":1,\"column\":30},\"end\":{\"line\":1,\"column\":62}}}},"
				+ "\"f\":{\"0\":3,\"1\":0}}}";
	}

	/** Creates the repository and the project on it with the JavaScript profiler, and waits for its analysis. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		Git git = Git.init().setDirectory(folder).setInitialBranch("main").call();
		Files.createDirectories(folder.toPath().resolve("src"));
		Files.writeString(folder.toPath().resolve("src/app.js"),
				"function tested(x) {\n\treturn x + 1;\n}\n\nfunction untested(x) {\n\treturn x - 1;\n}\n");
		// The commit is dated at second 1500; INTERVAL's baseline main:1000000 is second 1000,
		// before it, so both functions are additions.
		commitAll(git, "Initial", 1500);
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"js-repo\",\"uri\":\""
				+ folder.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles",
				"{\"name\":\"JS\",\"languages\":[\"JAVASCRIPT\"],\"tools\":[\"JAVASCRIPT_PROFILER\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"js\",\"name\":\"js\",\"analysisProfileName\":"
				+ "\"JS\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"js-repo\"}}]}").statusCode());
		// The untested function's line marks that the analysis is done, before any coverage
		// exists.
		awaitBody("api/projects/js/test-gaps.csv" + INTERVAL, "src/app.js,untested,");
	}

	/** A stored source map is returned for its version and file; one with a mapping that is no Base64 is refused. */
	@Test
	public void sourceMaps() throws Exception {
		// t=main:2000000 lies after the commit at second 1500.
		String path = "api/projects/js/javascript-source-maps?t=main:2000000&version=1.0";
		assertEquals(204, postFileAsAdmin(path, "file", SOURCE_MAP).statusCode());
		// A stored map is read back by its version and the generated file name it declares.
		String map = getAsAdmin(path + "&generatedFile=app.min.js").body();
		assertTrue(map.contains("\"mappings\":\"AAAA,mBACC,UACD,CAEA,qBACC,UACD\""), map);
		// '!' is outside the Base64 alphabet, so the mapping string cannot be read and the upload
		// gets 400.
		assertEquals(400, postFileAsAdmin(path, "file", SOURCE_MAP.replace("AAAA", "A!AA")).statusCode());
	}

	/** Coverage of the bundle marks the function that ran as tested and leaves the other untested. */
	@Test
	public void istanbulCoverage() throws Exception {
		String query = "?t=main:2000000&version=2.0";
		assertEquals(204, postFileAsAdmin("api/projects/js/javascript-source-maps" + query, "file", SOURCE_MAP)
				.statusCode());
		// The report names programVersion 2.0 in metaData, the version of the map stored just
		// before.
		assertEquals(204, postFileAsAdmin("api/projects/js/external-analysis/istanbul-test-coverage" + query
				+ "&partition=Browser", "report", coverage("2.0")).statusCode());
		String csv = awaitBody("api/projects/js/test-gaps.csv" + INTERVAL, "Tested change");
		// The regions are matched by pattern, as their offsets are not what this test checks.
		assertTrue(csv.matches("(?s).*src/app.js,tested,\\[\\d+-\\d+\\],Tested change.*"), csv);
		assertTrue(csv.matches("(?s).*src/app.js,untested,\\[\\d+-\\d+\\],Untested addition.*"), csv);
		// A report entry without fnMap or metaData is refused with 400.
		assertEquals(400, postFileAsAdmin("api/projects/js/external-analysis/istanbul-test-coverage" + query
				+ "&partition=Browser", "report", "{\"/app.min.js\":{\"path\":\"app.min.js\"}}").statusCode());
	}

	/** The legacy source map upload answers "success" and its read returns the map. */
	@Test
	public void legacySourceMaps() throws Exception {
		String path = "p/js/javascript-source-map-upload?t=main:2000000&version=3.0";
		// The legacy upload answers with the text success; reading the same path with
		// generatedFile returns the stored map.
		assertEquals("success", postFileAsAdmin(path, "file", SOURCE_MAP).body());
		assertTrue(getAsAdmin(path + "&generatedFile=app.min.js").body().contains("\"file\":\"app.min.js\""));
	}

	/** The legacy coverage upload needs the version; with it, it answers "success". */
	@Test
	public void legacyIstanbulCoverage() throws Exception {
		String path = "p/js/istanbul-tga-coverage-upload?t=main:2000000&partition=Legacy";
		assertEquals(204, postFileAsAdmin("api/projects/js/javascript-source-maps?t=main:2000000&version=4.0", "file",
				SOURCE_MAP).statusCode());
		// The legacy coverage endpoint needs the version as a query parameter even though the
		// report carries it in metaData.
		assertEquals(400, postFileAsAdmin(path, "report", coverage("4.0")).statusCode());
		assertEquals("success", postFileAsAdmin(path + "&version=4.0", "report", coverage("4.0")).body());
	}
}
