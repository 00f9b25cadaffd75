/*
 * Builds a Git repository in a temporary folder holding two Java exceptions, one subclassing the
 * other, and a plain class, and registers it as a project. It then queries the exception-hierarchy
 * endpoints as JSON objects, as DOT source and as SVG. The setup runs once before all tests and
 * creates credentials, a profile and the project in that order, because the project refers to the
 * first two by name. The tests only read the analysed result, so they rely on the setup's final
 * wait.
 */
package com.melnevo.service.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The exception hierarchies of a project analysed from a local repository, as objects and as Graphviz graphs. */
public class ExceptionsHierarchyJobsTest {

	/** Creates the project on a repository with two exceptions, one extending the other, and waits for it. */
	@BeforeAll
	public static void createProject(@TempDir File repository) throws Exception {
		// The initial branch is set to main explicitly, so the branch name does not depend on the
		// local Git default.
		try (Git git = Git.init().setDirectory(repository).setInitialBranch("main").call()) {
			new File(repository, "shop").mkdirs();
			Files.writeString(new File(repository, "shop/ShopException.java").toPath(),
					"package shop;\n\npublic class ShopException extends Exception {\n}\n");
			Files.writeString(new File(repository, "shop/PayException.java").toPath(),
					"package shop;\n\nclass PayException extends ShopException {\n}\n");
			Files.writeString(new File(repository, "shop/Basket.java").toPath(), "class Basket extends Object {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("Add the shop").setAuthor("Bo", "bo@example.com").call();
		}
		// Backslashes become forward slashes, so a Windows path stays a valid string inside the
		// JSON body.
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"exc-git\",\"uri\":\""
				+ repository.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Exc\",\"languages\":[\"JAVA\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"exc\",\"name\":\"exc\",\"analysisProfileName\":"
				+ "\"Exc\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"exc-git\"}}]}").statusCode());
		// Waits until the hierarchy body contains Pay, meaning PayException was found, so the
		// tests below see the finished analysis.
		awaitBody("p/exc/exceptions-hierarchy-object/", "Pay");
	}

	/** The project's exceptions hang below the library's, whose unused exceptions are pruned. */
	@Test
	public void objectHierarchy() throws Exception {
		String body = getAsAdmin("p/exc/exceptions-hierarchy-object/").body();
		assertTrue(body.startsWith("[[{\"parentExceptionUnknown\":true,\"name\":\"Throwable\""), body);
		assertTrue(body.contains("{\"parentExceptionUnknown\":false,\"name\":\"ShopException\",\"parentId\":\"Exception\","
				+ "\"children\":[{\"parentExceptionUnknown\":false,\"name\":\"PayException\",\"parentId\":\"ShopException\""),
				body);
		// Basket extends Object rather than an exception, so it must not appear, and IOException,
		// which no project class extends, is pruned.
		assertTrue(!body.contains("IOException") && !body.contains("Basket"), body);
		assertEquals(404, getAsAdmin("p/nope/exceptions-hierarchy-object/").statusCode());
	}

	/** The hierarchy as DOT source and as SVG laid out by Graphviz. */
	@Test
	public void dotHierarchy() throws Exception {
		String dot = getAsAdmin("p/exc/exceptions-hierarchy-dot/?isdot=true").body();
		// The body is a JSON array of strings, hence the escaped quotes; edges run from parent to
		// child with dir = back, so the empty arrowhead is drawn at the parent.
		assertTrue(dot.startsWith("[\"digraph hierarchy {\\n") && dot.contains(
				"\\\"ShopException\\\" -> \\\"PayException\\\" [arrowtail = empty, dir = back];"), dot);
		String svg = getAsAdmin("p/exc/exceptions-hierarchy-dot/?isdot=false").body();
		assertTrue(svg.contains("<svg") && svg.contains("<title>ShopException-&gt;PayException</title>"), svg);
	}
}
