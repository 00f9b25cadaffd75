/*
 * Starts a JiraServerStandIn fed from a file with two issues, builds a repository with two commits
 * and registers both as project srch, then checks code, commit and issue search and autocompletion
 * against it. The setup keeps the server in a static field so that stopJira can stop it after all
 * tests, and keeps the second commit's revision for the queries that look it up by prefix. Every
 * search goes through search, which fixes the project and URL-encodes the query.
 */
package com.melnevo.service.search;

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

/** Searching the code, commits and issues of a project analysed from a local repository and the Jira stand-in. */
public class SearchJobsTest {

	/** The Jira stand-in. */
	private static JiraServerStandIn jira;

	/** The revision of the second commit. */
	private static String revision;

	/** Starts Jira with two issues, creates the project on a repository with two commits and waits for it. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		File issues = new File(folder, "issues.txt");
		// One issue per line, key first and subject last, fields separated by '|'; only CART-2
		// contains login, and only CART-1 contains total and wrong.
		Files.writeString(issues.toPath(), "CART-1|Open|||Cart total is wrong\nCART-2|Open|||Login fails\n");
		Properties properties = new Properties();
		// Opening a server socket on port 0 picks a free port; the socket is closed when the block
		// ends, leaving the port for JiraServerStandIn to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			properties.setProperty("jira.port", String.valueOf(socket.getLocalPort()));
		}
		properties.setProperty("jira.issues", issues.getAbsolutePath());
		jira = new JiraServerStandIn(properties);
		File repository = new File(folder, "cart");
		try (Git git = Git.init().setDirectory(repository).setInitialBranch("main").call()) {
			new File(repository, "src/cart").mkdirs();
			// Cart.java and, from the second commit, tools.py each hold one return, which is why a
			// search for return finds two hits.
			Files.writeString(new File(repository, "src/cart/Cart.java").toPath(),
					"class Cart {\n\tint computeTotal() {\n\t\treturn 0;\n\t}\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("Add the cart").setAuthor("Bo", "bo@example.com").call();
			Files.writeString(new File(repository, "tools.py").toPath(), "def total():\n    return 1\n");
			git.add().addFilepattern(".").call();
			// getName gives the full hexadecimal commit id; the tests use prefixes of 6 and 8
			// characters of it.
			revision = git.commit().setMessage("Fix total rounding for CART-1").setAuthor("Bo", "bo@example.com")
					.call().getName();
		}
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"search-git\",\"uri\":\""
				+ repository.getAbsolutePath().replace("\\", "/") + "\"}");
		// The issue tracker account points at the chosen port on the loopback address.
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"search-jira\",\"uri\":\"http://127.0.0.1:"
				+ properties.getProperty("jira.port") + "/\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Search\",\"languages\":[\"JAVA\",\"PYTHON\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"srch\",\"name\":\"srch\",\"analysisProfileName\":"
				+ "\"Search\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"search-git\"}},{\"type\":\"Jira\","
				+ "\"options\":{\"Account\":\"search-jira\",\"Project key\":\"CART\"}}]}").statusCode());
		// Tries up to 300 times with 100 ms pauses, about 30 seconds, until the issue import shows
		// exactly one hit for login.
		for (int i = 0; i < 300 && !search("login", "issues").contains("\"numberOfHits\":1"); i++) {
			Thread.sleep(100);
		}
	}

	/** Stops Jira. */
	@AfterAll
	public static void stopJira() {
		// Runs once after all tests, as they all share the one server.
		jira.stop();
	}

	/** Returns the body of a search in the project's sources of the given kind. */
	private static String search(String query, String source) throws Exception {
		// URLEncoder turns spaces into '+', so several words reach the server as separate terms in
		// one parameter.
		return getAsAdmin("code-search/?project=srch&source=" + source + "&query="
				+ URLEncoder.encode(query, StandardCharsets.UTF_8)).body();
	}

	/**
	 * All terms must occur in one source, close together: code by its words and path, commits by their message or
	 * revision, issues by their subject; the path match ranks first. A bad page is refused.
	 */
	@Test
	public void codeSearch() throws Exception {
		// Both terms occur in src/cart/Cart.java, cart in the path and computeTotal in the code,
		// and this file is ranked first.
		String code = search("computeTotal cart", "code");
		assertTrue(code.startsWith("{\"results\":[{\"title\":\"src/cart/Cart.java\""), code);
		assertTrue(code.contains("\"firstLine\":1,\"text\":\"class Cart {\\n\\tint computeTotal() {\\n\\t\\treturn 0;")
				&& code.contains("\"firstSearchHitLine\":1"), code);
		assertTrue(search("return", "code").contains("\"numberOfHits\":2"));
		// Commits are found by words of the message together with a six-character prefix of the
		// revision.
		String commits = search("the rounding " + revision.substring(0, 6), "commits");
		assertTrue(commits.contains("\"numberOfHits\":1") && commits.contains("\"message\":\"Fix total rounding for CART-1\""),
				commits);
		String issues = search("total wrong", "issues");
		// The hit offset counts within the subject: in "Cart total is wrong" the word total starts
		// at index 5.
		assertTrue(issues.contains("\"title\":\"CART-1: Cart total is wrong\"") && issues.contains("\"subjectHits\":[{\"offset\":5"),
				issues);
		// No issue holds both total and login; an empty result still reports page 1 of 1.
		assertEquals("{\"results\":[],\"numberOfHits\":0,\"currentPage\":1,\"maxPage\":1}", search("total login", "issues"));
		// The page must be a number; this refusal needs no project.
		assertEquals(400, getAsAdmin("code-search/?query=total&page=x").statusCode());
	}

	/** Words, files, revisions and issues are completed from two characters on. */
	@Test
	public void autocompletion() throws Exception {
		// Only the last word of the token is completed; the earlier word find is kept in front of
		// it.
		assertEquals("[\"find computeTotal\"]", getAsAdmin("search-autocomplete/?project=srch&token=find+compu").body());
		// Without a project, file completions are prefixed with the project id srch.
		assertEquals("[\"file:srch/src/cart/Cart.java\"]", getAsAdmin("search-autocomplete/?token=file:Cart.java").body());
		// An 8-character prefix is completed to the full revision followed by the project, with
		// bullets (U+2022) between the parts.
		assertEquals("[\"rev:" + revision + " \u2022 srch \u2022 \"]",
				getAsAdmin("search-autocomplete/?project=srch&token=rev:" + revision.substring(0, 8)).body());
		// Both issue keys start with CA and come back as CART-1 then CART-2.
		assertEquals("[\"issue:CART-1 \u2022 srch\",\"issue:CART-2 \u2022 srch\"]",
				getAsAdmin("search-autocomplete/?project=srch&token=issue:CA").body());
		// A single character is below the two-character minimum and yields an empty array.
		assertEquals("[]", getAsAdmin("search-autocomplete/?token=c").body());
	}
}
