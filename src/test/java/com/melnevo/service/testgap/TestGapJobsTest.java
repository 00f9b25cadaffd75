/*
 * Builds a repository with three dated commits of src/A.java and a PL/SQL package, registers it
 * twice, as tga and tgu, and checks the test-gap CSV, percentages, trend, badge, table, tree map,
 * issue summary and test history. tga only receives a PL/SQL profile in hprofUpload; tgu receives
 * the testwise coverage uploaded by createProject and, in testHistory, runs of T/h. The tests
 * share the static git field and the server's state, and trendWithUploads adds a fourth commit,
 * one without methods, to the shared repository.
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
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test gap jobs on a Java project whose second commit changes two methods and adds one; a second project on the
 * same repository gets testwise coverage of a between the second and third commit, of b at the third and of d after
 * it.
 */
public class TestGapJobsTest {

	/** The query of the interval after the first commit. */
	private static final String INTERVAL = "?baseline=main:1000000&end=main:HEAD";

	/** The repository. */
	private static Git git;

	/** Creates the repository and the projects on it, waits for their analysis and uploads the coverage. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		// git stays open in a static field because trendWithUploads commits to the same repository
		// later.
		git = Git.init().setDirectory(folder).setInitialBranch("main").call();
		Files.createDirectories(folder.toPath().resolve("db"));
		// The package body is first committed with HIRE and FIRE assigning 1 and 2; the third
		// commit changes them to 10 and 20.
		Files.writeString(folder.toPath().resolve("db/emp.pkb"), plsql("1", "2"));
		// The first commit at second 1000 holds a, b and c; the second at 1500 changes the returns
		// of a and b, keeps c and adds d, and its message names the issue TGA-7.
		commit(git, folder, "class A {\n\tint a() {\n\t\treturn 1;\n\t}\n\n\tint b() {\n\t\treturn 2;\n\t}\n\n"
				+ "\tint c() {\n\t\treturn 3;\n\t}\n}\n", "Initial", 1000);
		commit(git, folder, "class A {\n\tint a() {\n\t\treturn 10;\n\t}\n\n\tint b() {\n\t\treturn 20;\n\t}\n\n"
				+ "\tint c() {\n\t\treturn 3;\n\t}\n\n\tint d() { return 4; }\n}\n", "TGA-7 Change a and b", 1500);
		Files.writeString(folder.toPath().resolve("db/emp.pkb"), plsql("10", "20"));
		// null leaves A.java as it is, so this commit carries only the PL/SQL change.
		commit(git, folder, null, "Change hire and fire", 2000);
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"tga-repo\",\"uri\":\""
				+ folder.getAbsolutePath().replace("\\", "/") + "\"}");
		// The profile lists the PLSQL_HPROF tool besides the Java language.
		sendAsAdmin("POST", "api/analysis-profiles",
				"{\"name\":\"Profiled\",\"languages\":[\"JAVA\"],\"tools\":[\"PLSQL_HPROF\"]}");
		for (String project : List.of("tga", "tgu")) {
			assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"" + project + "\",\"name\":\"" + project
					+ "\",\"analysisProfileName\":\"Profiled\",\"connectors\":[{\"type\":\"Git\",\"options\":{"
					+ "\"Account\":\"tga-repo\"}}]}").statusCode());
			// FIRE's line in the CSV is the marker that each project's analysis has reached the
			// PL/SQL file.
			awaitBody("api/projects/" + project + "/test-gaps.csv" + INTERVAL, "FIRE,[98-147]");
		}
		upload("1700000", "T/a", "PASSED", "{\"path\":\"src\",\"files\":[{\"fileName\":\"A.java\",\"coveredLines\":\"2-4\"}]}");
		upload("2000000", "T/b", "PASSED", "{\"path\":\"src\",\"files\":[{\"fileName\":\"A.java\",\"coveredLines\":\"6-8\"}]}");
		upload("2500000", "T/d", "PASSED", "{\"path\":\"src\",\"files\":[{\"fileName\":\"A.java\",\"coveredLines\":\"14\"}]}");
		// d's line turning to Tested change shows the last upload has been processed.
		awaitBody("api/projects/tgu/test-gaps.csv" + INTERVAL, "d,[94-114],Tested change");
	}

	/** Uploads to the project tgu at the time a testwise coverage report of the test with the result and paths. */
	private static void upload(String time, String test, String result, String paths) throws Exception {
		// time is in milliseconds like the other t values; an empty paths string sends the report
		// to partition History, any other to Unit.
		assertEquals(204, postFileAsAdmin("api/projects/tgu/external-analysis/session/auto-create/report?format="
				+ "TESTWISE_COVERAGE&partition=" + (paths.isEmpty() ? "History" : "Unit") + "&t=main:" + time, "report",
				"{\"tests\":[{\"uniformPath\":\"" + test + "\",\"duration\":1,\"result\":\"" + result
						+ "\",\"paths\":[" + paths + "]}]}").statusCode());
	}

	/** Returns a package body whose procedures HIRE and FIRE hold the given statements. */
	private static String plsql(String hire, String fire) {
		return "CREATE OR REPLACE PACKAGE BODY emp_pkg AS\n  PROCEDURE hire IS\n  BEGIN\n    x := " + hire
				+ ";\n  END hire;\n\n  PROCEDURE fire IS\n  BEGIN\n    x := " + fire + ";\n  END fire;\nEND emp_pkg;\n";
	}

	/** Commits the folder, with src/A.java holding the content unless it is null, at the given second. */
	private static void commit(Git git, File folder, String content, String message, long second) throws Exception {
		// With null content no file is written and the commit takes whatever else changed in the
		// folder.
		if (content != null) {
			File file = new File(folder, "src/A.java");
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), content);
		}
		// commitAll is given seconds, while the queries use milliseconds: second 1500 is
		// main:1500000.
		commitAll(git, message, second);
	}

	/**
	 * A profile of the second commit executed HIRE: its change is tested, FIRE's is not; the partition is listed and
	 * shown as coverage source. A profile of a procedure unknown to the code maps to nothing.
	 */
	@Test
	public void hprofUpload() throws Exception {
		// The profile is dated at the third commit, after HIRE and FIRE changed, and records a
		// call of HIRE only.
		assertEquals(204, postFileAsAdmin("api/projects/tga/external-upload/session/auto-create/plsql-hprof"
				+ "?partition=Manual&t=main:2000000", "report", "P#! PL/SQL Timer Started\n"
				+ "P#C PLSQL.\"HR\".\"EMP_PKG\"::11.\"HIRE\"#3048d2af80bd7c17 #7\nP#X 12\n").statusCode());
		// HIRE's region 44-93 and FIRE's 98-147 are character offsets in db/emp.pkb.
		String csv = awaitBody("api/projects/tga/test-gaps.csv" + INTERVAL, "HIRE,[44-93],Tested change");
		assertTrue(csv.contains("db/emp.pkb,FIRE,[98-147],Untested change,"), csv);
		// Five methods were changed or added after main:1000000 (a, b, d, HIRE, FIRE) and only
		// HIRE is tested: 1/5 = 0.2.
		assertEquals("0.2", getAsAdmin("api/projects/tga/test-gaps/percentage" + INTERVAL).body());
		// Without an interval all six methods count, giving 1/6.
		assertEquals("0.16666666666666666", getAsAdmin("api/projects/tga/test-gaps/percentage").body());
		String badge = getAsAdmin("api/projects/tga/test-gaps/badge" + INTERVAL).body();
		// The badge shows the same 20.0% and lists the one tested change.
		assertTrue(badge.startsWith("<svg") && badge.contains(">20.0%</text>") && badge.contains("-Tested change: 1\n"),
				badge);
		// Each list sums to the six methods; read as tested, untested change, untested addition
		// and unchanged, it gives 0, 2 (a, b), 1 (d), 3 (c, HIRE, FIRE) at the second commit and 1
		// (HIRE), 3 (a, b, FIRE), 1 (d), 1 (c) at the third.
		assertTrue(getAsAdmin("api/projects/tga/test-gaps/trend?baseline=main:1000000&end=main:2000000").body().endsWith(
				"{\"timestamp\":1500000,\"value\":[0.0,2.0,1.0,3.0]},{\"timestamp\":2000000,\"value\":[1.0,3.0,1.0,1.0]}]"));
		// tga has only the profile's partition, as all testwise uploads go to tgu.
		assertEquals("[\"Manual\"]", getAsAdmin("api/projects/tga/test-coverage/partitions").body());
		assertEquals("[\"Manual\"]", getAsAdmin("api/projects/tga/test-coverage/all-partitions").body());
		assertTrue(getAsAdmin("api/test-coverage/partitions").body().contains("{\"project\":\"tga\",\"partitions\":[\"Manual\"]}"));
		assertTrue(getAsAdmin("api/projects/tga/test-gaps/overview" + INTERVAL).body()
				.startsWith("[{\"name\":\"Manual\",\"firstTimestamp\":2000000,\"lastTimestamp\":2000000,"));
	}

	/**
	 * The trend of tgu shows the coverage between code commits and at a code commit, also of a file it left unchanged,
	 * and coverage uploaded before a code commit is analysed, as the percentage does.
	 */
	@Test
	public void trendWithUploads() throws Exception {
		// The fourth commit adds Notes.java, a class without methods, at second 3000.
		Files.writeString(git.getRepository().getWorkTree().toPath().resolve("src/Notes.java"), "class Notes {\n}\n");
		commitAll(git, "Notes", 3000);
		// The access key comes back as a JSON string, so its quotes are stripped before it goes
		// into the hook URL.
		String key = sendAsAdmin("POST", "api/users/admin/access-key", null).body().replace("\"", "");
		// The hook names the repository by the same path the credentials hold.
		assertEquals("success", getAsAdmin("post-commit-hook?repository=" + git.getRepository().getWorkTree()
				.getAbsolutePath().replace("\\", "/") + "&user=admin&access-token=" + key).body());
		// The Notes commit appearing in the log shows that the hook's update has been processed.
		awaitBody("api/projects/tgu/repository-log-range?entry-count=20", "\"message\":\"Notes\"");
		String trend = getAsAdmin("api/projects/tgu/test-gaps/trend?baseline=main:1000000&end=main:3000000").body();
		// Read as in hprofUpload: at 1700000 a is tested (1, 1, 1, 3); at 2000000 b is too, while
		// HIRE and FIRE change (2, 2, 1, 1); at 2500000 d moves from addition to tested (3, 2, 0,
		// 1); the Notes commit at 3000000 adds no method and leaves the values as they were.
		assertTrue(trend.endsWith("{\"timestamp\":1700000,\"value\":[1.0,1.0,1.0,3.0]},{\"timestamp\":2000000,\"value\":"
				+ "[2.0,2.0,1.0,1.0]},{\"timestamp\":2500000,\"value\":[3.0,2.0,0.0,1.0]},{\"timestamp\":3000000,\"value\":"
				+ "[3.0,2.0,0.0,1.0]}]"), trend);
		// Three of the five changed or added methods, a, b and d, are tested: 3/5 = 0.6.
		assertEquals("0.6", getAsAdmin("api/projects/tgu/test-gaps/percentage?baseline=main:1000000&end=main:3000000")
				.body());
	}

	/**
	 * The test gaps of the issue TGA-7 are those of its changes, a, b and d, executed after its commit: none; its
	 * percentage holds none of the PL/SQL changes.
	 */
	@Test
	public void issue() throws Exception {
		// The issue's methods a, b and d are all covered after its commit, giving 1.0.
		assertEquals("1.0", getAsAdmin("api/projects/tgu/test-gaps/percentage?issue-id=TGA-7").body());
		String summary = getAsAdmin("api/projects/tgu/issues/TGA-7/tga-summary").body();
		assertTrue(summary.contains("\"numberOfTestGaps\":0,\"numberOfChangedMethods\":4"), summary);
	}

	/** Runs of a test uploaded one right after the other are all in its history. */
	@Test
	public void testHistory() throws Exception {
		// Five runs at seconds 4000 to 8000, one second apart; even thousands pass and odd ones
		// fail.
		for (int second = 4000; second <= 8000; second += 1000) {
			// Appending "000" turns the second into the millisecond time that upload expects, and
			// the empty paths put each run into History.
			upload(second + "000", "T/h", second % 2000 == 0 ? "PASSED" : "FAILURE", "");
		}
		// Waiting for the run at 8000000 makes sure all five are in.
		String history = awaitBody("p/tgu/test-history/T/h?partition=History", "\"timestamp\":8000000");
		// Splitting on testExecution yields one piece more than there are occurrences, so 6 pieces
		// mean 5 runs.
		assertEquals(6, history.split("\"testExecution\"").length, history);
	}

	/** The CSV lists each method with its state: changed, unchanged and added. */
	@Test
	public void csv() throws Exception {
		String csv = getAsAdmin("api/projects/tga/test-gaps.csv" + INTERVAL).body();
		// Lines end with CR LF.
		assertTrue(csv.startsWith("Uniform Path,Method Name,Method Region,Test State,File Name,Link\r\n"), csv);
		// a's region starts at offset 11, after "class A {", its line break and a tab, and ends at
		// its closing brace at 35; the link carries the URL-encoded path and the start offset
		// behind the text that stands where a base URL would be.
		assertTrue(csv.contains("src/A.java,a,[11-35],Untested change,A.java,<unconfigured baseUrl>/metrics.html#/tga/"
				+ "src%2FA.java?t=main%3AHEAD&offset=11\r\n"), csv);
		assertTrue(csv.contains("src/A.java,c,[67-90],Unchanged,"), csv);
		// d's one-line method of 21 characters spans offsets 94 to 114.
		assertTrue(csv.contains("src/A.java,d,[94-114],Untested addition,"), csv);
	}

	/** Execution only over a time span is refused. */
	@Test
	public void percentage() throws Exception {
		// execution-only together with a baseline interval is refused with 400.
		assertEquals(400, getAsAdmin("api/projects/tga/test-gaps/percentage" + INTERVAL + "&execution-only=true")
				.statusCode());
	}

	/** The table has a row for the folder and one for its file, each with the states of the methods. */
	@Test
	public void table() throws Exception {
		String table = getAsAdmin("api/projects/tga/test-gaps/metrics" + INTERVAL + "&uniform-path=src").body();
		assertTrue(table.contains("{\"path\":{\"uniformPath\":\"src/A.java\",\"container\":false},\"values\":[{"
				+ "\"name\":\"Test Gap\""), table);
		// The counts 2, 1 and 1 match a and b changed, d added and c unchanged.
		assertTrue(table.contains("\"value\":{\"ORANGE\":2,\"RED\":1,\"GRAY\":1},\"figure\":\"TEST_GAP_STATES\""), table);
	}

	/**
	 * The tree map has a node per method under its file, with the time and issue of its last change; excluding
	 * unchanged methods drops c.
	 */
	@Test
	public void treemap() throws Exception {
		String treemap = getAsAdmin("api/projects/tga/test-gaps/treemap" + INTERVAL).body();
		assertTrue(treemap.contains("\"uniformPath\":\"src/A.java\",\"x\":"), treemap);
		// The area 21.0 equals the 21 characters of d's region 94-114; d was last changed at
		// 1500000, in the commit naming TGA-7.
		assertTrue(treemap.contains("\"area\":21.0,\"color\":null,\"children\":null,\"region\":{\"start\":94,\"end\":114},\"methodName\":\"d\","
				+ "\"testGapState\":\"UNTESTED_ADDITION\",\"lastChangedInIssueId\":\"TGA-7\",\"lastChangeTimestamp\":1500000"), treemap);
		// c was last changed by the first commit at 1000000, whose message names no issue.
		assertTrue(treemap.contains("\"methodName\":\"c\",\"testGapState\":\"UNCHANGED\",\"lastChangedInIssueId\":null,"
				+ "\"lastChangeTimestamp\":1000000"), treemap);
		String changed = getAsAdmin("api/projects/tga/test-gaps/treemap" + INTERVAL + "&exclude-unchanged-methods=true")
				.body();
		assertTrue(changed.contains("\"methodName\":\"d\"") && !changed.contains("\"methodName\":\"c\""), changed);
	}

	/** Test executions need a test; a test without executions has no history. */
	@Test
	public void testExecutions() throws Exception {
		// Without a test path the executions query is refused.
		assertEquals(400, getAsAdmin("p/tga/test-executions/?partition=Unit").statusCode());
		// src/ATest.java has no runs in partition Unit of tga.
		var history = getAsAdmin("p/tga/test-history/src/ATest.java?partition=Unit");
		assertEquals(400, history.statusCode());
		assertTrue(history.body().contains("No test execution found for the given parameters."), history.body());
	}
}
