package com.melnevo.service.issues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.issues.jira.JiraServerStandIn;

/** Issues of a Jira project (the Jira stand-in), read with the project's analysis and linked to its commits. */
public class IssueJobsTest {

	/** The Jira stand-in. */
	private static JiraServerStandIn jira;

	/** Starts Jira with four issues (SHOP-3 below SHOP-2 below SHOP-1) and creates the project. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		// Each line is id, status, assignee, parent and subject, separated by pipes. SHOP-2's
		// parent is SHOP-1 and SHOP-3's parent is SHOP-2, and only SHOP-1 has an assignee known to
		// the server (admin).
		File issues = new File(folder, "issues.txt");
		Files.writeString(issues.toPath(), "SHOP-1|Open|admin||Checkout page\nSHOP-2|In Progress|bo|SHOP-1|Payment step\n"
				+ "SHOP-3|Done||SHOP-2|Card form\nSHOP-4|Open|||Search\n");
		Properties properties = new Properties();
		try (ServerSocket socket = new ServerSocket(0)) {
			properties.setProperty("jira.port", String.valueOf(socket.getLocalPort()));
		}
		properties.setProperty("jira.issues", issues.getAbsolutePath());
		// Declares a custom field id with its display name, which the custom-field test expects to
		// get back.
		properties.setProperty("jira.custom-fields", "customfield_7=Team");
		jira = new JiraServerStandIn(properties);
		File repository = new File(folder, "shop");
		try (Git git = Git.init().setDirectory(repository).setInitialBranch("main").call()) {
			Files.writeString(new File(repository, "A.java").toPath(), "class A {}\n");
			git.add().addFilepattern(".").call();
			// The message names SHOP-2 and SHOP-3, so this commit links those two issues to
			// A.java. SHOP-1 and SHOP-4 stay without commits.
			git.commit().setMessage("Add A for SHOP-2 and SHOP-3").setAuthor("Bo", "bo@example.com").call();
		}
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"issues-git\",\"uri\":\""
				+ repository.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"issues-jira\",\"uri\":\"http://127.0.0.1:"
				+ properties.getProperty("jira.port") + "/\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Issues\",\"languages\":[\"JAVA\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"issues\",\"name\":\"issues\",\"analysisProfileName\":"
				+ "\"Issues\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"issues-git\"}},{\"type\":\"Jira\","
				+ "\"options\":{\"Account\":\"issues-jira\",\"Project key\":\"SHOP\"}}]}").statusCode());
		// Waits up to 300 polls, 100 ms apart, for all four issues. Every test relies on the full
		// set being indexed.
		for (int i = 0; i < 300 && !getAsAdmin("api/projects/issues/issues/count").body().equals("4"); i++) {
			Thread.sleep(100);
		}
	}

	/** Stops Jira. */
	@AfterAll
	public static void stopJira() {
		jira.stop();
	}

	/** Issues are listed sorted and paged, and found case-insensitively with the assignee resolved. */
	@Test
	public void issues() throws Exception {
		assertEquals("[\"SHOP-1\",\"SHOP-2\",\"SHOP-3\",\"SHOP-4\"]", getAsAdmin("api/projects/issues/issues/ids").body());
		// Sorted by subject descending the order is Search, Payment step, Checkout page, Card
		// form. With max=2 the page holds SHOP-4 and SHOP-2 but not SHOP-1.
		String page = getAsAdmin("api/projects/issues/issues?sortBy=subject&sortOrder=descending&max=2").body();
		assertTrue(page.startsWith("[{\"id\":\"SHOP-4\"") && page.contains("{\"id\":\"SHOP-2\"") && !page.contains("\"id\":\"SHOP-1\""), page);
		// The lowercase id is expected to still find SHOP-1.
		String issue = getAsAdmin("api/projects/issues/issues/shop-1").body();
		assertTrue(issue.contains("\"resolvedAssignee\":{\"username\":\"admin\""), issue);
		assertEquals(404, getAsAdmin("api/projects/issues/issues/SHOP-9").statusCode());
	}

	/** Queries combine comparisons; a query that cannot be parsed, or names an unknown field, is refused. */
	@Test
	public void query() throws Exception {
		// Two issues are Open, SHOP-1 and SHOP-4. Excluding subjects matching search drops SHOP-4
		// (subject Search), leaving one result.
		String result = getAsAdmin("api/projects/issues/issues/query?query="
				+ URLEncoder.encode("status='Open' and not subject~'search'", StandardCharsets.UTF_8)).body();
		assertTrue(result.startsWith("{\"resultSize\":1,\"issues\":[{\"id\":\"SHOP-1\""));
		// A comparison without a right-hand side cannot be parsed and is refused.
		assertEquals(400, getAsAdmin("api/projects/issues/issues/query?query=status%3D").statusCode());
		// The unknown field color is answered with an error position of 0 rather than results.
		assertTrue(getAsAdmin("api/projects/issues/issues/query?query=color%3D'red'").body().contains("\"startPosition\":0"));
		// The trend of the open issues has one value, 2.0, for SHOP-1 and SHOP-4.
		assertTrue(getAsAdmin("api/projects/issues/issues/query/trend?query=status%3D'Open'").body().contains("\"trendValues\":[2.0]"));
	}

	/** The issue tree map colors each file by the number of queried issues whose commits changed it; a bad query is refused. */
	@Test
	public void issueTreemap() throws Exception {
		String query = "p/issues/issue-treemap/?area-metric=0&query=";
		// Only SHOP-3 is Done, and its commit changed A.java. The single file therefore fills the
		// 800 by 800 map and gets the full color.
		assertTrue(getAsAdmin(query + URLEncoder.encode("status='Done'", StandardCharsets.UTF_8)).body()
				.contains("\"uniformPath\":\"A.java\",\"x\":0.0,\"y\":0.0,\"width\":800.0,\"height\":800.0,\"area\":1.0,\"color\":\"#0000ff\""));
		// Neither open issue is named in a commit, so A.java stays white.
		assertTrue(getAsAdmin(query + URLEncoder.encode("status='Open'", StandardCharsets.UTF_8)).body().contains("\"color\":\"#ffffff\""));
		// A request without a query, or with a query that cannot be parsed, is refused.
		assertEquals(400, getAsAdmin("p/issues/issue-treemap/?area-metric=0").statusCode());
		assertEquals(400, getAsAdmin(query + "status%3D").statusCode());
	}

	/** Issue metrics are listed, shown as files below the issue root, also created on the legacy path, and deleted. */
	@Test
	public void issueMetrics() throws Exception {
		assertEquals(204, sendAsAdmin("POST", "api/projects/issues/issues/metrics", "{\"name\":\"bugs/open\",\"query\":"
				+ "\"status='Open'\"}").statusCode());
		// The legacy path answers with success rather than 204. A metric created there is listed
		// with those from the new path.
		assertEquals("success", sendAsAdmin("PUT", "p/issues/issue-metrics", "{\"name\":\"done\",\"query\":\"status='Done'\"}")
				.body());
		assertEquals("[{\"name\":\"bugs/open\",\"query\":\"status='Open'\"},{\"name\":\"done\",\"query\":\"status='Done'\"}]",
				getAsAdmin("api/projects/issues/issues/metrics").body());
		// The slash in bugs/open makes bugs a folder below the issue root, so it is reported as a
		// container.
		assertEquals("\"CONTAINER\"", getAsAdmin("p/issues/resource-type/-issues-/bugs").body());
		assertEquals(404, sendAsAdmin("DELETE", "api/projects/issues/issues/metrics/nope", "").statusCode());
		sendAsAdmin("DELETE", "api/projects/issues/issues/metrics/done", "");
		// After the deletion the metric's path is no longer a known resource.
		assertEquals("\"UNKNOWN\"", getAsAdmin("p/issues/resource-type/-issues-/done").body());
	}

	/** The hierarchy of an issue starts at its topmost parent; commits and their files are found by the issues they name. */
	@Test
	public void hierarchyAndCommits() throws Exception {
		String hierarchy = getAsAdmin("p/issues/issue-hierarchy/SHOP-3").body();
		// SHOP-3's chain leads up through SHOP-2 to SHOP-1. The tree is expected to start at
		// SHOP-1, with the path listed from the direct parent upward.
		assertTrue(hierarchy.startsWith("{\"id\":\"SHOP-1\"") && hierarchy.contains("\"pathToIssueOfInterest\":[\"SHOP-2\",\"SHOP-1\"]"));
		assertTrue(getAsAdmin("p/issues/repository-commit-by-issue/SHOP-3").body().startsWith("[{\"branchName\":\"main\""));
		assertEquals("[]", getAsAdmin("p/issues/repository-commit-by-issue/SHOP-4").body());
		String files = getAsAdmin("p/issues/issue-affected-files/SHOP-2").body();
		assertTrue(files.contains("\"A.java\""), files);
	}

	/** The issues of each commit, in request order. */
	@Test
	public void issuesByCommit() throws Exception {
		// The greedy leading .* keeps the last timestamp in the body, and the whole body is
		// replaced by main:timestamp, which identifies the commit.
		String commit = getAsAdmin("p/issues/repository-commit-by-issue/SHOP-3").body().replaceAll(
				".*\"timestamp\":(\\d+).*", "main:$1");
		String issues = getAsAdmin("p/issues/issue-by-repository-commit/" + commit).body();
		// The commit names SHOP-2 and SHOP-3, so its single list holds both issues in either
		// order.
		assertTrue(issues.matches("\\[\\[\\{\"id\":\"SHOP-[23]\".*\"id\":\"SHOP-[23]\".*]]"), issues);
		// The PUT form takes a JSON list of commits and must give the same answer as the GET form.
		assertEquals(issues, sendAsAdmin("PUT", "p/issues/issue-by-repository-commit/", "[\"" + commit + "\"]").body());
	}

	/** The finding churn of an issue and its badge; an unknown issue is not found, told by a badge on the badge's path. */
	@Test
	public void findingChurnAndBadge() throws Exception {
		String churn = getAsAdmin("api/projects/issues/issues/SHOP-2/finding-churn").body();
		assertTrue(churn.contains("\"addedFindings\":[]"), churn);
		assertTrue(getAsAdmin("p/issues/issue-finding-badge.svg/SHOP-2").body().startsWith("<svg"));
		assertTrue(getAsAdmin("api/projects/issues/issues/SHOP-2/findings-badge").body().startsWith("<svg"));
		assertEquals(404, getAsAdmin("api/projects/issues/issues/SHOP-9/finding-churn").statusCode());
		assertEquals(404, getAsAdmin("p/issues/issue-finding-churn/SHOP-9").statusCode());
		// The badge path answers an unknown issue with a badge saying so, while the other two
		// paths give 404.
		assertTrue(getAsAdmin("api/projects/issues/issues/SHOP-9/findings-badge").body().contains(">Unknown issue"));
	}

	/** The custom fields of a Jira connector; another kind of connector has none. */
	@Test
	public void customFields() throws Exception {
		assertEquals("{\"customFields\":{\"customfield_7\":\"Team\"},\"errorMessage\":null}", sendAsAdmin("PUT",
				"issue-custom-fields/", "{\"type\":\"Jira\",\"options\":{\"Account\":\"issues-jira\",\"Project key\":\"SHOP\"}}")
				.body());
		// Only a Jira connector has custom fields, so a Git descriptor is rejected in the response
		// body.
		assertTrue(sendAsAdmin("PUT", "issue-custom-fields/", "{\"type\":\"Git\",\"options\":{\"Account\":\"issues-git\"}}")
				.body().contains("invalid connector descriptor: Git"));
	}
}
