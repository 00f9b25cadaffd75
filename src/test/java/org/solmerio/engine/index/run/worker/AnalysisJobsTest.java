/*
 * Builds a Git repository with branches main and feature once, registers it as project ana with a
 * Java profile, and waits until feature's head is analyzed; every test then reads results over
 * HTTP. The repository handle stays in a static field because commitHook later adds a commit
 * through it. Setup ends with main checked out, so that commit lands on main. Most queries name
 * feature:HEAD, whose history the later commit on main does not change.
 */
package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.commitAll;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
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

/** The analysis of a Git repository with two branches, seen through the jobs that read its results. */
public class AnalysisJobsTest {

	/** The repository: main with a Java and a Python file, feature with one more Java file. */
	private static Git git;

	/** Creates the repository and the project on it, and waits for its analysis. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		git = Git.init().setDirectory(folder).setInitialBranch("main").call();
		commit(folder, "src/Main.java", "class Main {\n\t// entry\n\tString x = \"/*\";\n}\n", "Initial commit", 1000);
		// feature branches off after the first commit, so it holds Main.java and Util.java while
		// main holds only Main.java.
		git.checkout().setCreateBranch(true).setName("feature").call();
		commit(folder, "src/Util.java", "class Util {\n}\n", "Add Util", 2000);
		// Going back to main makes later commits through git land on main.
		git.checkout().setName("main").call();
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"analysis-repo\",\"uri\":\""
				+ folder.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Java\",\"languages\":[\"JAVA\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"ana\",\"name\":\"ana\",\"analysisProfileName\":"
				+ "\"Java\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"analysis-repo\"}}]}").statusCode());
		// Waits until feature's metric history has the row for 2000000, that is, until both
		// commits are analyzed.
		awaitBody("p/ana/metric-history-csv/?metric-indexes=0&t=feature:HEAD", "2000000,");
	}

	/** Commits the file at the given second. */
	private static void commit(File folder, String path, String content, String message, long second) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		commitAll(git, message, second);
	}

	/** Both branches are listed, with main as the default; once analyzed, no commit is in progress and both are live. */
	@Test
	public void branchesAndProgress() throws Exception {
		assertTrue(getAsAdmin("api/projects/ana/branches").body()
				.startsWith("{\"mainBranchName\":\"main\",\"liveBranches\":[\"feature\",\"main\"]"));
		// An empty list for ana means no commit of it is waiting for analysis.
		assertTrue(getAsAdmin("analysis-progress").body().contains("\"ana\":[]"));
		assertEquals("{\"timestamp\":2000000,\"state\":\"LIVE_ANALYSIS\"}",
				getAsAdmin("p/ana/branch-analysis-state/feature").body());
	}

	/**
	 * The repository log of a branch holds the commits merged into it, with their files; authors filter it; a range
	 * leaves out its start commit unless the bounds are included.
	 */
	@Test
	public void repositoryLogRange() throws Exception {
		String log = getAsAdmin("api/projects/ana/repository-log-range?t=feature:HEAD&include-log-file-entries=true")
				.body();
		// Commits are listed oldest first.
		assertTrue(log.indexOf("\"Initial commit\"") < log.indexOf("\"Add Util\""));
		assertTrue(log.contains("\"uniformPath\":\"src/Util.java\",\"changeType\":\"ADD\""), log);
		// Main.java appears exactly once, since splitting at it gives one more part than there are
		// occurrences.
		assertEquals(1, log.split("src/Main.java").length - 1);
		assertEquals("[]", getAsAdmin("api/projects/ana/repository-log-range?t=feature:HEAD&users=nobody").body());
		// start=1000000 leaves out the initial commit itself; include-bounds brings it back.
		String range = "api/projects/ana/repository-log-range?t=feature:HEAD&start=1000000";
		assertFalse(getAsAdmin(range).body().contains("Initial commit"));
		assertTrue(getAsAdmin(range + "&include-bounds=true").body().contains("Initial commit"));
	}

	/** Files and folders are told apart, per branch. */
	@Test
	public void resourceTypes() throws Exception {
		assertEquals("\"CONTAINER\"", getAsAdmin("p/ana/resource-type/src").body());
		// On the default branch main, Util.java does not exist, so its type is UNKNOWN; on
		// feature, both files are FILE.
		assertEquals("\"UNKNOWN\"", getAsAdmin("p/ana/resource-type/src/Util.java").body());
		assertEquals("{\"src/Main.java\":\"FILE\",\"src/Util.java\":\"FILE\"}",
				getAsAdmin("p/ana/resource-type/src?children=true&t=feature:HEAD").body());
	}

	/**
	 * The line metrics (lines, source lines without comments, also after a string that holds a comment start, files)
	 * of each commit along the branch.
	 */
	@Test
	public void metricHistory() throws Exception {
		assertEquals("1000000,4.0,3.0,1.0\n2000000,6.0,5.0,2.0\n",
				getAsAdmin("p/ana/metric-history-csv/src?metric-indexes=0,1,2&t=feature:HEAD").body());
		// 1000000 is reported on main and 2500000 on feature, and each answer keeps the requested
		// timestamp.
		assertEquals("[{\"branchName\":\"main\",\"timestamp\":1000000},{\"branchName\":\"feature\",\"timestamp\":2500000}]",
				getAsAdmin("p/ana/metric-history-commits/1000000,2500000?t=feature:HEAD").body());
	}

	/** A project whose connector includes some file names only analyzes those files. */
	@Test
	public void includedFileNames() throws Exception {
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"ana-util\",\"name\":\"ana-util\","
				+ "\"analysisProfileName\":\"Java\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":"
				+ "\"analysis-repo\",\"Included file names\":\"**/Util.*\"}}]}").statusCode());
		// The regex drops a leading row for 1000000, where no Util file existed, so only the Util
		// commit's row is compared: 2 lines and 1 file.
		assertEquals("2000000,2.0,1.0\n", awaitBody("p/ana-util/metric-history-csv/?metric-indexes=0,2&t=feature:HEAD",
				"2000000,").replaceAll("^1000000,.*\n", ""));
	}

	/** The lines of the files, binned by their source lines; only numeric metrics of the schema can be binned. */
	@Test
	public void metricDistribution() throws Exception {
		// Files are binned by a principal metric with boundary 2, and metric 0 (lines) is reported
		// for each bin; the principal index is appended below.
		String query = "api/projects/ana/metric-distribution?t=feature:HEAD&uniform-path=&metric-indexes=0&boundaries=2"
				+ "&principal-metric-index=";
		// With principal metric 1 (source lines), Util.java (2 source lines) falls in the bin up
		// to 2 with 2 lines, and Main.java (3 source lines) falls in the bin up to 3 with 4 lines.
		String body = getAsAdmin(query + "1").body();
		assertTrue(body.contains("\"upper\":2.0,\"upperIsInclusive\":true},\"values\":[2.0]}")
				&& body.contains("\"upper\":3.0,\"upperIsInclusive\":true},\"values\":[4.0]}"), body);
		// Principal metric index 4 is refused with 400.
		assertEquals(400, getAsAdmin(query + "4").statusCode());
		// Asking for metrics 2 and then 0 returns the values in that order: 1 file and 2 lines for
		// Util.java's bin.
		String reordered = getAsAdmin(query.replace("metric-indexes=0", "metric-indexes=2&metric-indexes=0") + "1").body();
		assertTrue(reordered.contains("\"upper\":2.0,\"upperIsInclusive\":true},\"values\":[1.0,2.0]}"), reordered);
	}

	/** Each file's language comes from its extension; code files are marked as such, folders are not. */
	@Test
	public void languagesAndExtendedResourceTypes() throws Exception {
		assertEquals("\"JAVA\"", getAsAdmin("p/ana/element-language/src/Main.java").body());
		// Without a branch, main is read, where Util.java is absent, so its language is null.
		assertEquals("null", getAsAdmin("p/ana/element-language/src/Util.java").body());
		assertEquals("[\"CODE\"]", getAsAdmin("api/projects/ana/ext-resource-type/src/Util.java?t=feature:HEAD").body());
		assertEquals("[]", getAsAdmin("api/projects/ana/ext-resource-type/src").body());
	}

	/** The parse log overview counts the problems the analysis had reading each project's files (none here). */
	@Test
	public void parseLogOverview() throws Exception {
		assertTrue(getAsAdmin("api/parse-log/overview").body()
				.contains("{\"projectName\":\"ana\",\"projectId\":\"ana\",\"projectAlias\":null,\"numberOfEntries\":0}"));
	}

	/** The execution status shows the idle analysis worker, an unknown target is not found; finished jobs have statistics. */
	@Test
	public void executionStatus() throws Exception {
		// The worker list has an analysis entry, while the target nope is unknown.
		assertTrue(getAsAdmin("execution-status/workers").body().contains("/analysis\",\"workers\":[{"));
		assertEquals(404, getAsAdmin("execution-status/nope").statusCode());
		// Job statistics separated by project and trigger contain a row for ana's repository
		// update.
		assertTrue(getAsAdmin("debug-job-performance.csv/?separation=project&separation=trigger").body()
				.contains("\nana:RepositoryUpdateTrigger;"));
	}

	/** A commit hook with a valid access key analyzes the new commit; a wrong key is refused. */
	@Test
	public void commitHook() throws Exception {
		// The key comes back as a JSON string, so its quotes are stripped before it goes into the
		// query.
		String key = sendAsAdmin("POST", "api/users/admin/access-key", null).body().replace("\"", "");
		String hook = "post-commit-hook?repository=" + git.getRepository().getWorkTree().getAbsolutePath() + "&user=admin";
		// The wrong token is refused before the new commit exists.
		assertEquals(403, getAsAdmin(hook + "&access-token=wrong").statusCode());
		// The working tree is on main, so Run.java is committed to main at 3000000.
		commit(git.getRepository().getWorkTree(), "src/Run.java", "class Run {\n}\n", "Add run", 3000);
		assertEquals("success", getAsAdmin(hook + "&access-token=" + key).body());
		// main now holds Main.java (4 lines) and Run.java (2 lines), so the row for 3000000 shows
		// 6.0 lines.
		awaitBody("p/ana/metric-history-csv/?metric-indexes=0", "3000000,6.0");
		assertTrue(getAsAdmin("api/projects/ana/repository-log-range").body().contains("\"message\":\"Add run\""));
		assertEquals("\"JAVA\"", getAsAdmin("p/ana/element-language/src/Run.java").body());
	}
}
