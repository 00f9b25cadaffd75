package com.melnevo.service.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.commitAll;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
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
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * The findings of the stand-in check on a project with two commits: a task tag removed, two added,
 * a long line moved (kept, in changed code) and one task tag untouched.
 */
public class FindingsJobsTest {

	/** The long line. */
	private static final String LONG_LINE = "\tString s = \"" + "x".repeat(130) + "\";\n";

	/** Creates the repository and the project and waits for the findings of both commits. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		Git git = Git.init().setDirectory(folder).setInitialBranch("main").call();
		write(folder, "src/A.java", "class A {\n\t// TODO fix this\n" + LONG_LINE + "}\n");
		write(folder, "src/B.java", "class B {\n\t// FIXME later\n}\n");
		// Later queries refer to this commit as main:1000000 and to the next as main:2000000.
		commitAll(git, "First", 1000);
		write(folder, "src/A.java", "class A {\n\tint a;\n\t// TODO new task\n" + LONG_LINE + "}\n");
		write(folder, "src/C.java", "class C {\n\t// TODO c\n}\n");
		commitAll(git, "Second", 2000);
		sendAsAdmin("POST", "api/external-credentials",
				"{\"credentialsName\":\"findings-repo\",\"uri\":\"" + folder.getAbsolutePath() + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"FindingsJava\",\"languages\":[\"JAVA\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"fin\",\"name\":\"fin\",\"analysisProfileName\":"
				+ "\"FindingsJava\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"findings-repo\"}}]}")
				.statusCode());
		awaitBody("p/fin/findings/?recursive=true", "TODO c");
	}

	/** Writes the file. */
	private static void write(File folder, String path, String content) throws Exception {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}

	/** Waits until the body of the GET request contains the text (or, with absent, no longer does). */
	private static String awaitBody(String path, String text, boolean... absent) throws Exception {
		// Polls 300 times every 100 ms, about 30 s, then fails with an AssertionError instead of
		// returning.
		for (int i = 0; i < 300; i++) {
			String body = getAsAdmin(path).body();
			// Passing any absent value flips the test, so e.g. awaitBody(path, id, true) returns
			// once id no longer appears.
			if (body.contains(text) != (absent.length > 0)) {
				return body;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(path + " never matched " + text);
	}

	/** Returns the finding ids of a JSON body, in order. */
	private static List<String> ids(String body) {
		List<String> ids = new ArrayList<>();
		// Only upper-case hex values of "id" fields match, collected in body order.
		Matcher matcher = Pattern.compile("\"id\":\"([0-9A-F]+)\"").matcher(body);
		while (matcher.find()) {
			ids.add(matcher.group(1));
		}
		return ids;
	}

	/** Returns the id of the finding with the message. */
	private static String idOf(String message) throws Exception {
		// Spaces become + in the regex query; the first id of the filtered list is taken, and an
		// empty list throws IndexOutOfBoundsException.
		String body = getAsAdmin("p/fin/findings/?recursive=true&regex=" + message.replace(' ', '+')).body();
		return ids(body).get(0);
	}

	/** The list is filtered by path, regex and category, sorted, paged; a kept finding keeps its birth. */
	@Test
	public void listFilterSortAndPage() throws Exception {
		String all = getAsAdmin("p/fin/findings/?recursive=true").body();
		assertEquals(4, ids(all).size());
		assertFalse(all.contains("TODO fix this"));
		assertTrue(all.contains("\"message\":\"Line is longer than 120 characters\",\"location\":{\"type\":"
				+ "\"text-region\",\"uniformPath\":\"src/A.java\",\"rawUniformPath\":\"src/A.java\",\"rawStartOffset\":-1,"
				+ "\"rawEndOffset\":-1,\"rawStartLine\":4"));
		// The moved long line keeps its birth in the first commit.
		assertTrue(all.matches(".*Line is longer.*?\"birthCommit\":\\{\"branchName\":\"main\",\"timestamp\":1000000}.*"));
		String sorted = getAsAdmin("api/projects/fin/findings/list?uniform-path=src&recursive=true&sort-by=message"
				+ "&sort-order=DESCENDING&start=1&max=2").body();
		assertTrue(sorted.matches("\\[\\{[^\\[]*TODO c.*FIXME later.*") && ids(sorted).size() == 2, sorted);
		assertEquals(List.of(idOf("FIXME")), ids(getAsAdmin("p/fin/findings/src/B.java").body()));
		assertEquals(1, ids(getAsAdmin("p/fin/findings/?recursive=true&filter=Comments&invert=false").body()).size());
		// An unbalanced ( is no valid regex and is refused with 400.
		assertEquals(400, getAsAdmin("p/fin/findings/?recursive=true&regex=(").statusCode());
	}

	/**
	 * The delta of the second commit: two added, one removed, one in changed code; the badge shows them. A range may be
	 * given by its length; one without start and length is refused. The merge request churn filters by regex and
	 * hides assessments.
	 */
	@Test
	public void deltaAndBadge() throws Exception {
		String range = "?uniform-path=&t1=main:1000000&t2=main:HEAD";
		String delta = getAsAdmin("api/projects/fin/findings/delta" + range).body();
		assertTrue(delta.contains("\"numberOfAddedFindings\":2,\"numberOfFindingsInChangedCode\":1,"
				+ "\"numberOfRemovedFindings\":1,\"findingsSummary\":[{\"name\":\"Comments\",\"count\":3"), delta);
		// numeric-delta-only empties the lists but keeps the counts.
		assertTrue(getAsAdmin("api/projects/fin/findings/delta" + range + "&numeric-delta-only=true").body()
				.startsWith("{\"addedFindings\":[],\"findingsInChangedCode\":[],\"removedFindings\":[],"
						+ "\"numberOfAddedFindings\":2"));
		String badge = getAsAdmin("p/fin/finding-badge.svg/x" + range).body();
		// The badge SVG shows the counts 2 and 1 as text.
		assertTrue(badge.startsWith("<svg") && badge.contains(">2</text>") && badge.contains(">1</text>"), badge);
		// A range whose start is after its end is refused with 400.
		assertEquals(400, getAsAdmin("api/projects/fin/findings/delta?uniform-path=&t1=main:HEAD&t2=main:1000000").statusCode());
		// Without t1 the range runs max-milliseconds back from t2: 3000000 - 1500000 = 1500000,
		// between the commits, so only the second is covered and the delta is the same.
		assertTrue(getAsAdmin("api/projects/fin/findings/delta?uniform-path=&t2=main:3000000&max-milliseconds=1500000")
				.body().contains("\"numberOfAddedFindings\":2,\"numberOfFindingsInChangedCode\":1,\"numberOfRemovedFindings\":1"));
		// Neither t1 nor max-milliseconds gives no range, refused with 400.
		assertEquals(400, getAsAdmin("api/projects/fin/findings/delta?uniform-path=").statusCode());
		String churn = "p/fin/finding-merge-request-churn/?source=main:HEAD&target=main:1000000";
		assertTrue(getAsAdmin(churn + "&regex=new").body().contains(
				"\"numberOfAddedFindings\":1,\"numberOfFindingsInChangedCode\":0,\"numberOfRemovedFindings\":0"));
		// Filtering by the YELLOW assessment leaves every count at zero.
		assertTrue(getAsAdmin(churn + "&assessment-filters=YELLOW").body().contains(
				"\"numberOfAddedFindings\":0,\"numberOfFindingsInChangedCode\":0,\"numberOfRemovedFindings\":0"));
	}

	/**
	 * A tolerated finding leaves the list and shows in the blacklist; removed from it, it is back. Blacklisting on an
	 * unknown branch is refused; a missing blacklist info stays missing.
	 */
	@Test
	public void tolerateAndFalsePositive() throws Exception {
		String id = idOf("FIXME");
		String body = "{\"blacklistInfo\":{\"type\":\"TOLERATED\",\"rationale\":\"legacy\"},\"findingIds\":[\"" + id + "\"]}";
		// The false-positive endpoint answers 400 for this TOLERATED body, and tolerating on an
		// unknown branch answers 400 too.
		assertEquals(400, sendAsAdmin("PUT", "api/projects/fin/findings/false-positive?t=main:HEAD&operation=ADD", body)
				.statusCode());
		assertEquals(400, sendAsAdmin("PUT", "api/projects/fin/findings/tolerated?t=nobranch:HEAD&operation=REMOVE", body)
				.statusCode());
		// ensureBlacklistTypeSet returns null for null.
		assertNull(FindingBlacklistInfo.ensureBlacklistTypeSet(null));
		assertEquals(204, sendAsAdmin("PUT", "api/projects/fin/findings/tolerated?t=main:HEAD&operation=ADD", body)
				.statusCode());
		// The tolerated finding leaves the default list once the change is merged; true makes
		// awaitBody wait for its absence.
		awaitBody("p/fin/findings/?recursive=true", id, true);
		assertTrue(getAsAdmin("p/fin/finding-blacklist?t=main:HEAD").body().contains(id));
		// With ONLY_TOLERATED and with-count, the counts read 3 not blacklisted, 1 tolerated and
		// no false positives.
		assertTrue(getAsAdmin("p/fin/findings/?recursive=true&blacklisted=ONLY_TOLERATED&with-count=true").body()
				.endsWith("\"nonBlacklistedFindingsCount\":3,\"toleratedFindingsCount\":1,\"falsePositivesCount\":0}"));
		assertTrue(getAsAdmin("api/projects/fin/findings/tolerated/" + id + "?t=main:HEAD").body()
				.contains("\"rationale\":\"legacy\",\"userName\":\"admin\""));
		// REMOVE needs only the ids; the finding then reappears, restoring the list of four for
		// other tests.
		sendAsAdmin("PUT", "api/projects/fin/findings/tolerated?t=main:HEAD&operation=REMOVE",
				"{\"findingIds\":[\"" + id + "\"]}");
		awaitBody("p/fin/findings/?recursive=true", id);
	}

	/** A baseline hides the findings born before it; an unknown one is refused. */
	@Test
	public void baselines() throws Exception {
		assertEquals(204, sendAsAdmin("PUT", "api/projects/fin/baselines/first",
				"{\"name\":\"first\",\"description\":\"after the first commit\",\"timestamp\":1000000}").statusCode());
		assertTrue(getAsAdmin("p/fin/baselines?detail=true").body().contains("\"timestamp\":1000000"));
		String found = getAsAdmin("p/fin/findings/?recursive=true&baseline=first").body();
		assertEquals(List.of("TODO new task", "TODO c"),
				List.of(found.replaceAll(".*?Task tag: (TODO new task).*?Task tag: (TODO c).*", "$1,$2").split(",")));
		assertEquals(2, ids(found).size());
		assertEquals(400, getAsAdmin("p/fin/baselines/none").statusCode());
		assertEquals("success", sendAsAdmin("DELETE", "p/fin/baselines/first", null).body());
		assertEquals("[]", getAsAdmin("p/fin/baselines").body());
		// The baselines are stored under keys Second and Third with lower-case names and deleted
		// by key through both endpoints, each leaving an empty list.
		String renamed = "{\"name\":\"%s\",\"description\":\"\",\"timestamp\":1000000}";
		sendAsAdmin("PUT", "api/projects/fin/baselines/Second", String.format(renamed, "second"));
		sendAsAdmin("PUT", "api/projects/fin/baselines/Third", String.format(renamed, "third"));
		assertEquals(204, sendAsAdmin("DELETE", "api/projects/fin/baselines/Second", null).statusCode());
		assertEquals("success", sendAsAdmin("DELETE", "p/fin/baselines/Third", null).body());
		assertEquals("[]", getAsAdmin("p/fin/baselines").body());
	}

	/** Siblings follow the sort order; the churn list of the second commit names its added and removed findings. */
	@Test
	public void siblingsAndChurn() throws Exception {
		assertEquals("{\"previous\":null,\"next\":\"" + idOf("FIXME") + "\"}", getAsAdmin(
				"api/projects/fin/findings/previousNextSiblings/" + idOf("Line") + "?recursive=true&sort-by=message")
				.body());
		String churn = getAsAdmin("p/fin/finding-churn-list/main:2000000").body();
		assertTrue(churn.matches(".*\"addedFindings\":\\[[^\\]]*TODO new task.*\"removedFindings\":\\[.*TODO fix this.*"
				+ "\"deathCommit\":\\{\"branchName\":\"main\",\"timestamp\":2000000}.*"), churn);
	}

	/** The churn counts of commits, named after the slash or as a JSON list; a body that is no list is refused. */
	@Test
	public void churnCount() throws Exception {
		// PUT takes the commits as a JSON list; the second entry counts 2 added and 1 removed, and
		// GET with the commits comma-separated after the slash gives the same body.
		String counts = sendAsAdmin("PUT", "p/fin/finding-churn-count/", "[\"main:1000000\",\"main:2000000\"]").body();
		assertTrue(counts.matches("\\[\\{.*\\},\\{\"addedFindings\":2,\"findingsInChangedCode\":\\d+,\"removedFindings\":1}]"), counts);
		assertEquals(counts, getAsAdmin("p/fin/finding-churn-count/main:1000000,main:2000000").body());
		// {} is no list and is refused with 400.
		assertEquals(400, sendAsAdmin("PUT", "p/fin/finding-churn-count/", "{}").statusCode());
	}

	/** The repository churn of a range lists its commits with their finding churn counts; a reversed range is refused. */
	@Test
	public void repositoryChurn() throws Exception {
		// main:0 to main:3000000 covers both commits, listed in time order with one churn count
		// each, the second with 2 added.
		String churn = getAsAdmin("api/projects/fin/repository-churn?t1=main:0&t2=main:3000000&uniform-path=src").body();
		assertTrue(churn.matches("\\{\"logEntries\":\\[\\{.*\"timestamp\":1000000.*\"timestamp\":2000000.*\"findingChurns\":\\["
				+ "\\{.*\\},\\{\"addedFindings\":2,.*"), churn);
		assertEquals(400, getAsAdmin("api/projects/fin/repository-churn?t1=main:3000000&t2=main:0").statusCode());
	}

	/** Without tasks the summary counts zero of each status; a comment on an unknown task is not found. */
	@Test
	public void tasks() throws Exception {
		assertTrue(getAsAdmin("api/projects/fin/tasks/summary").body().contains("\"OPEN\":0"));
		assertEquals(404, sendAsAdmin("POST", "api/projects/fin/tasks/7/comments", "\"hello\"").statusCode());
		// x is no task id and is refused with 400, where the unknown number 7 above answers 404.
		assertEquals(400, getAsAdmin("api/projects/fin/tasks/x/siblings").statusCode());
	}

	/**
	 * A pre-commit upload gives the findings of its changed file against the base commit; an
	 * upload past the file count limit is refused, as is one within the time limit of the last.
	 */
	@Test
	public void preCommit() throws Exception {
		// Default limits: 20 files, fileSize 500000 and timeLimit 5, waited out below by sleeping
		// 5.1 s.
		assertEquals("{\"fileCount\":20,\"fileSize\":500000,\"timeLimit\":5}",
				getAsAdmin("api/pre-commit/server-limits").body());
		StringBuilder files = new StringBuilder();
		// 21 files, one above the limit of 20; the first entry gets no leading comma.
		for (int i = 0; i < 21; i++) {
			files.append(i == 0 ? "" : ",").append("\"src/F").append(i).append(".java\":\"class F {}\"");
		}
		String tooMany = "{\"uniformPathToContentMap\":{" + files + "},\"deletedUniformPaths\":[]}";
		assertTrue(sendAsAdmin("POST", "api/projects/fin/pre-commit/main:HEAD", tooMany).body()
				.startsWith("* Too many files. This Pre-Commit contains 21 files, but only 20 are allowed."));
		String limits = "{\"fileCount\":20,\"fileSize\":%s,\"timeLimit\":5}";
		// fileSize is set as the string "800" and reads back as the number 800; it is then set as
		// "500kB".
		sendAsAdmin("PUT", "options/server?name=precommit.limit.options", String.format(limits, "\"800\""));
		assertEquals(String.format(limits, "800"), getAsAdmin("api/pre-commit/server-limits").body());
		sendAsAdmin("PUT", "options/server?name=precommit.limit.options", String.format(limits, "\"500kB\""));
		// Sleeps just past timeLimit 5 so the next upload is not within the time limit of the
		// last.
		Thread.sleep(5100);
		String upload = "{\"uniformPathToContentMap\":{\"src/B.java\":\"class B {\\n\\t// TODO again\\n}\\n\"},"
				+ "\"deletedUniformPaths\":[]}";
		// 202 means the upload is accepted and analysed asynchronously; the rollback log then has
		// a row for this run by admin.
		assertEquals(202, sendAsAdmin("POST", "api/projects/fin/pre-commit/main:HEAD", upload).statusCode());
		String rollbackLog = getAsAdmin("api/projects/fin/debug/rollback-log.csv").body();
		assertTrue(rollbackLog.matches("(?s)timestamp of execution;.*\n\\d+;[^;]*;[\\d.]+;1;[^;]*;true;0;1;[^;]*admin\n.*"), rollbackLog);
		// A second upload right after the first falls within the time limit and is refused with
		// 413.
		assertEquals(413, sendAsAdmin("POST", "api/projects/fin/pre-commit/main:HEAD", upload).statusCode());
		String delta = awaitBody("api/projects/fin/pre-commit", "numberOfAddedFindings");
		assertTrue(delta.matches("\\{\"addedFindings\":\\[\\{[^\\]]*TODO again.*\"removedFindings\":\\[\\{[^\\]]*FIXME later.*"),
				delta);
	}

	/** The analysis describes the type of each finding it reports, from its checks. */
	@Test
	public void findingTypeDescription() throws Exception {
		assertEquals("{\"name\":\"Task Tags\",\"description\":\"TODO and FIXME comments mark work that is left to do.\","
				+ "\"analysisGroup\":\"Comments\"}", getAsAdmin("p/fin/finding-type-descriptor/comments-task-tags").body());
	}

	/**
	 * A finding by id shows the change that made it; the debug list gives birth and death causes, the consistency
	 * check finds the tracked findings equal to the origin ones; a finding type is described after a schema update;
	 * the global indicators name those with enabled groups.
	 */
	@Test
	public void findingDetailsAndDebugViews() throws Exception {
		String added = getAsAdmin("api/projects/fin/findings/" + idOf("TODO new task") + "/with-diff-info").body();
		assertTrue(added.contains("\"createdByOtherChange\":false,\"creationDiff\":{\"previousCommit\":{\"branchName\":"
				+ "\"main\",\"timestamp\":1000000},\"commit\":{\"branchName\":\"main\",\"timestamp\":2000000},"
				+ "\"regionsBefore\":[{\"start\":2,\"end\":2}],\"regionsAfter\":[{\"start\":2,\"end\":3}]},"
				+ "\"removedByOtherChange\":false,\"removalDiff\":null"), added);
		assertEquals("[]", getAsAdmin("api/projects/fin/findings/" + idOf("Line") + "/siblings").body());
		assertEquals(404, getAsAdmin("api/projects/fin/findings/NOPE").statusCode());
		String csv = getAsAdmin("api/projects/fin/findings/debug-list.csv").body();
		assertTrue(csv.contains(";created with file;main:2000000;change to affected file;src/A.java:2-2;"
				+ "Task tag: TODO fix this\n") && csv.split("\n").length == 6, csv);
		// full-history checks both commits, each reported consistent.
		assertTrue(getAsAdmin("p/fin/debug-finding-tracking-consistency.txt?full-history=true").body()
				.matches("(Checking consistency in rev\\. \\w+ @ main:\\d+: consistent\n){2}"));
		// A findings-only schema update makes the type readable by group and name, Comments/Task
		// Tags.
		sendAsAdmin("POST", "api/projects/fin/reanalysis?only-findings-schema-update=true", "");
		assertTrue(getAsAdmin("p/fin/finding-type-descriptor/Comments/Task%20Tags").body()
				.contains("\"description\":\"TODO and FIXME comments mark work that is left to do.\""));
		assertTrue(getAsAdmin("global-indicators-and-groups").body().matches(
				"\\{\"qualityIndicators\":\\[.*\"Code Anomalies\".*],\"analysisGroups\":\\[.*\"Comments\".*]}"));
	}
}
