/*
 * Builds one Git repository in a temporary folder, registers it as project "res" on the test
 * server, and checks the server's resource, clone, license, literal, tree map, churn, metric and
 * file endpoints against it. Every expected value follows from three files: src/Main.java (9
 * lines, MIT header, "hello"), src/Copy.java (7 lines) and test/test.py (3 lines, GPL header,
 * "hello"). Main.java alone is in the commit at second 1000, and the other two arrive at second
 * 2000. The queries write those times in milliseconds, as t=1000000 and t=2000000, so t=1500000
 * sees only Main.java. The tests only send GET requests, so they depend on the one-time setup but
 * not on each other's order.
 */
package org.solmerio.engine.service.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.commitAll;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.service.TestServer;

/** The resource, metric, tree map, audit and search jobs on a project with two folders, two languages, two commits. */
public class ResourceJobsTest {

	/** The folder of the repository. */
	private static File repository;

	/** Creates the repository and the project on it, and waits for its analysis. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		// Kept for fileSummary, which reads the folder on disk as a local path rather than through
		// the project.
		repository = folder;
		Git git = Git.init().setDirectory(folder).setInitialBranch("main").call();
		String run = "\tvoid run() {\n\t\tint x = 1;\n\t\tint y = 2;\n\t\tSystem.out.println(x + y);\n\t}\n}\n";
		commit(git, "src/Main.java", "// SPDX-License-Identifier: MIT\nclass Main {\n\tString a = \"hello\";\n" + run, 1000);
		// Copy.java is only written here and not committed. The next commit takes it along with
		// test/test.py, as the churn test's ADD of both between the two commits shows.
		Files.writeString(new File(folder, "src/Copy.java").toPath(), "class Copy {\n" + run);
		commit(git, "test/test.py", "# GNU General Public License\nprint(\"hello\")\nprint(1)\n", 2000);
		IndexLayer indexLayer = TestServer.getIndexLayer();
		// The account "resource-repo" points at the local folder, and the project's Git connector
		// names it in its Account option.
		indexLayer.openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(
				new ExternalCredentials("resource-repo", folder.getAbsolutePath(), null, null, null));
		indexLayer.openAnalysisProfileIndex().setValue("Mixed", JsonUtils.deserializeFromJson(
				"{\"name\":\"Mixed\",\"languages\":[\"JAVA\",\"PYTHON\"]}", AnalysisProfile.class));
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"res\",\"name\":\"res\",\"analysisProfileName\":"
				+ "\"Mixed\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"resource-repo\"}}]}")
				.statusCode());
		// A clone in Copy.java needs both Java files, so its appearance shows that the second
		// commit has been analyzed before any test runs.
		awaitBody("p/res/clones//src/Copy.java", "startLine");
	}

	/** Commits the file at the given second. */
	private static void commit(Git git, String path, String content, long second) throws Exception {
		File file = new File(git.getRepository().getWorkTree(), path);
		// Creates src or test the first time a file goes there.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		commitAll(git, "Add " + path, second);
	}

	/** The folders of the project with their children, now and at the first commit. */
	@Test
	public void resourceInfo() throws Exception {
		// The root is the empty path, and each child is listed with a container hash.
		assertEquals("{\"uniformPath\":\"\",\"children\":[\"src\",\"test\"],\"childHashes\":{\"src\":\"container:src\","
				+ "\"test\":\"container:test\"}}", getAsAdmin("p/res/dir/").body());
		// At t=1500000 test/test.py is not committed yet, so only src is a child; a path that does
		// not exist answers with the JSON null.
		assertTrue(getAsAdmin("p/res/dir/?t=1500000").body().contains("\"children\":[\"src\"]"));
		assertEquals("null", getAsAdmin("p/res/dir/nowhere").body());
	}

	/** The folders of all projects merged; a path that no project holds falls back to its nearest parent. */
	@Test
	public void globalContainerInfo() throws Exception {
		// Only part of the answer is checked, since it merges the folders of every project on the
		// server.
		assertTrue(getAsAdmin("all-projects-directories/src").body().contains("\"children\":[\"src/Copy.java\",\"src/Main.java\"]"));
		assertTrue(getAsAdmin("all-projects-directories/src/nowhere/deeper").body()
				.startsWith("{\"uniformPath\":\"src\","));
	}

	/** The clones of a file, and of all files below a folder. */
	@Test
	public void clones() throws Exception {
		assertEquals("[{\"uniformPath\":\"src/Copy.java\",\"startLine\":2,\"endLine\":7,\"otherFiles\":[\"src/Main.java\"]}]",
				getAsAdmin("p/res/clones//src/Copy.java").body());
		assertTrue(getAsAdmin("p/res/clones//src?recursive=true").body().contains("\"startLine\":4,\"endLine\":9"));
		// At t=1500000 Copy.java does not exist yet, and src/Cop is only a prefix of a path, not a
		// folder, so nothing lies below it.
		assertEquals("[]", getAsAdmin("p/res/clones//src/Copy.java?t=1500000").body());
		assertEquals("[]", getAsAdmin("p/res/clones//src/Cop?recursive=true").body());
	}

	/** The licenses of the files, the most critical first; licenses named as the customer's are left out. */
	@Test
	public void licenses() throws Exception {
		String licenses = getAsAdmin("api/projects/res/licenses").body();
		// test.py's GPL comes first, ahead of Main.java's MIT, as the more critical license.
		assertTrue(licenses.matches("\\[\\{\"uniformPath\":\"test/test.py\",\"license\":\"GPL\".*\"license\":\"MIT\".*"),
				licenses);
		// At t=1500000 only Main.java exists, and its MIT is named as the customer's license, so
		// the list is empty.
		assertEquals("[]", getAsAdmin("api/projects/res/licenses?customer-license=MIT&customer-license=GNU&t=1500000")
				.body());
	}

	/** The string literals that occur more than once, and their tree map; a bad regex is refused. */
	@Test
	public void redundantLiterals() throws Exception {
		// "hello" occurs once in Main.java and once in test.py, so min-occurrences=2 keeps it; the
		// literal is reported with its quotes.
		assertEquals("[{\"literal\":\"\\\"hello\\\"\",\"occurrences\":2,\"files\":[\"src/Main.java\",\"test/test.py\"]}]",
				getAsAdmin("api/projects/res/redundant-literals?uniform-path=&min-occurrences=2").body());
		String treemap = getAsAdmin("api/projects/res/redundant-literals/treemap?uniform-path=src&area-metric=0"
				+ "&width=100&height=50").body();
		// Main.java has 9 lines and Copy.java 7, so with area-metric=0 Main.java takes 9/16 of the
		// width 100, which is 56.25, at the full height 50. Only Main.java holds the literal.
		assertTrue(treemap.startsWith("{\"affectedPaths\":[\"src/Main.java\"]") && treemap.contains(
				"\"uniformPath\":\"src/Main.java\",\"x\":0.0,\"y\":0.0,\"width\":56.25,\"height\":50.0"), treemap);
		// An unbalanced "(" is no valid regex.
		assertEquals(400, getAsAdmin("api/projects/res/redundant-literals?uniform-path=&include-regex=(").statusCode());
	}

	/** The tree map of the licenses: a customer's license is no hit. */
	@Test
	public void licenseTreemap() throws Exception {
		String treemap = getAsAdmin("p/res/copyright-license-treemap/?area-metric=0&customer-license=MIT").body();
		// With MIT as the customer's license, only test.py's GPL hit counts: 1 of the 3 files,
		// with its 3 lines.
		assertTrue(treemap.startsWith("{\"affectedPaths\":[\"test/test.py\"]") && treemap.contains(
				"\"overallFiles\":3,\"affectedLoc\":3,\"affectedFiles\":1,\"overallHits\":1"), treemap);
		assertTrue(treemap.contains("\"Customer license\":\"#00ff00\",\"GPL\":\"#ff0000\""), treemap);
	}

	/** The tree map of the changes after the first commit (its own file stays gray); a reversed time range is refused. */
	@Test
	public void changeTreemap() throws Exception {
		String treemap = getAsAdmin("api/projects/res/change-treemap?area-metric=0&t1=1000000&t2=2000000&uniform-path=")
				.body();
		// Copy.java is green with area 7, its line count, because it changed between the commits.
		// The gray area 9 is Main.java, which is unchanged since the first commit.
		assertTrue(treemap.contains("\"uniformPath\":\"src/Copy.java\",\"x\":0.0,\"y\":450.0,\"width\":673.6842105263157,"
				+ "\"height\":350.0,\"area\":7.0,\"color\":\"#00ff00\"") && treemap.contains("\"area\":9.0,\"color\":\"#c0c0c0\""),
				treemap);
		assertEquals(400, getAsAdmin("api/projects/res/change-treemap?area-metric=0&t1=2000000&t2=1000000").statusCode());
	}

	/** The files of the project as a list of paths, or those of a folder as ZIP archive. */
	@Test
	public void projectFiles() throws Exception {
		// One path a line in path order, each line ending in a newline.
		assertEquals("src/Copy.java\nsrc/Main.java\ntest/test.py\n", getAsAdmin("p/res/all-project-files/").body());
		HttpResponse<String> zip = getAsAdmin("p/res/all-project-files/test?aszip=true");
		// A ZIP archive starts with the bytes PK and stores its entry names as plain text, so the
		// body read as a string shows both.
		assertTrue(zip.body().startsWith("PK") && zip.body().contains("test/test.py"), zip.body());
	}

	/** The files that changed between the commits, also through the legacy path. */
	@Test
	public void tokenElementChurn() throws Exception {
		// Both files of the second commit are ADDs. Main.java, committed exactly at t1, is not
		// listed, whereas t1=999 below includes its ADD.
		assertEquals("[{\"uniformPath\":\"src/Copy.java\",\"changeType\":\"ADD\"},{\"uniformPath\":\"test/test.py\","
				+ "\"changeType\":\"ADD\"}]",
				getAsAdmin("api/projects/res/delta/affected-files?t1=1000000&t2=2000000&uniform-path=").body());
		assertTrue(getAsAdmin("p/res/element-churn/src?t1=999&t2=2000000").body()
				.endsWith("{\"uniformPath\":\"src/Main.java\",\"changeType\":\"ADD\"}]"));
	}

	/** No reviews were uploaded for the project; a request without path is refused. */
	@Test
	public void reviewStatus() throws Exception {
		// No review was uploaded, so the answer is the JSON null; a path that ends right after the
		// slash is refused.
		assertEquals("null", getAsAdmin("p/res/review-status/src/Main.java").body());
		assertEquals(400, getAsAdmin("p/res/review-status/").statusCode());
	}

	/** The lines of the files summed by the first regex that matches their paths. */
	@Test
	public void metricFileDistribution() throws Exception {
		// Each file counts toward the first regex found in its path. test/test.py goes to test
		// (3), the two Java files to java (9 + 7 = 16), and nothing is left for x (0.0).
		assertEquals("[3.0,16.0,0.0]", getAsAdmin(
				"p/res/metric-file-distribution/?metric-name=Lines%20of%20Code&file-regexes=test&file-regexes=java&file-regexes=x")
				.body());
		// Without metric-name the request is refused.
		assertEquals(400, getAsAdmin("p/res/metric-file-distribution/?file-regexes=java").statusCode());
	}

	/** The lines of the files of a local folder by file type; a missing folder is refused. */
	@Test
	public void fileSummary() throws Exception {
		assertEquals("[{\"first\":\"java\",\"second\":16},{\"first\":\"py\",\"second\":3}]",
				getAsAdmin("api/file-summary?path=" + repository.getAbsolutePath() + "&excludes=.git/**").body());
		// Only a failure status is required, not a particular code.
		assertTrue(getAsAdmin("api/file-summary?path=/nowhere").statusCode() >= 400);
	}

	/** Random files by source lines of code (looked up by the metric's name); a missing size bound is a bad request. */
	@Test
	public void randomFiles() throws Exception {
		// Main.java, with 9 lines, lies within 5 to 100 and matches java, while test.py fails the
		// regex.
		String files = getAsAdmin("api/projects/res/random-files?min=5&max=100&regex=java&uniform-path=").body();
		assertTrue(files.contains("\"uniformPath\":\"src/Main.java\"") && !files.contains("test.py"), files);
		// No file reaches 50 lines; the largest has 9.
		assertEquals("[]", getAsAdmin("api/projects/res/random-files?min=50&max=100&regex=&uniform-path=").body());
	}

	/** The clone coverage of the random files is the share of their lines in clones. */
	@Test
	public void randomFilesCloneCoverage() throws Exception {
		assertEquals("[{\"uniformPath\":\"src/Copy.java\",\"sourceLinesOfCode\":7.0,\"cloneCoverage\":0.8571428571428571}]",
				getAsAdmin("api/projects/res/random-files?min=5&max=100&regex=Copy&uniform-path=").body());
	}

	/** The findings tree map: the files sized by their lines of code. */
	@Test
	public void findingsTreemap() throws Exception {
		String treemap = getAsAdmin("api/projects/res/findings/treemap?uniform-path=src").body();
		// Area 9.0 is Main.java's 9 lines; asking for the file itself returns it as the root of
		// the tree map.
		assertTrue(treemap.contains("\"uniformPath\":\"src/Main.java\"") && treemap.contains("\"area\":9.0"), treemap);
		treemap = getAsAdmin("api/projects/res/findings/treemap?uniform-path=src/Main.java").body();
		assertTrue(treemap.contains("\"treemap\":{\"uniformPath\":\"src/Main.java\"") && treemap.contains("\"area\":9.0"),
				treemap);
	}

	/** The metric delta between the commits: the test folder's lines were added; an end before the start is refused. */
	@Test
	public void metricDelta() throws Exception {
		String delta = getAsAdmin("api/projects/res/metrics/delta?t1=1000000&t2=2000000&uniform-path=test").body();
		// The test folder did not exist at t1, so its 3 lines are both the difference and the
		// current value; only the first entry is checked.
		assertTrue(delta.startsWith("[{\"diff\":3.0,\"currentvalue\":3.0},"), delta);
		assertEquals(400, getAsAdmin("api/projects/res/metrics/delta?t1=2000000&t2=1000000&uniform-path=").statusCode());
	}
}
