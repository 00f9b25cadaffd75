/*
 * Builds a repository with one Java file whose opening brace is never closed and one well-formed
 * file, registers it as project plog and checks the parse log for a single element and for the
 * whole project. The element query for Bad.java doubles as the readiness wait, since its entry
 * only appears once the analysis has run.
 */
package com.melnevo.service.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The parse log of a project, through the running server. */
public class ParseLogJobsTest {

	/** A file whose braces do not pair up is listed for the project and for the element; others have no entries. */
	@Test
	public void testParseLog(@TempDir File folder) throws Exception {
		try (Git git = Git.init().setDirectory(folder).setInitialBranch("main").call()) {
			// The class brace is opened and never closed, which the parser reports as unbalanced
			// braces.
			Files.writeString(new File(folder, "Bad.java").toPath(), "class Bad {\n");
			Files.writeString(new File(folder, "Good.java").toPath(), "class Good {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("Initial").call();
		}
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"plog-repo\",\"uri\":\""
				+ folder.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Java\",\"languages\":[\"JAVA\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"plog\",\"name\":\"plog\",\"analysisProfileName\":"
				+ "\"Java\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"plog-repo\"}}]}").statusCode());
		String element = awaitBody("api/projects/plog/parse-log/element?uniform-path=Bad.java", "Bad.java");
		assertTrue(element.contains("Unbalanced LBRACE/RBRACE"), element);
		String all = getAsAdmin("api/projects/plog/parse-log/all").body();
		// Only the broken file has entries; a well-formed file adds nothing to the project's log.
		assertTrue(all.contains("Bad.java") && !all.contains("Good.java"), all);
		// A file without problems gets an empty JSON array, not an error.
		assertEquals("[]", getAsAdmin("api/projects/plog/parse-log/element?uniform-path=Good.java").body());
		// A start offset of 5 lies past the project's entries, so the page is empty.
		assertEquals("[]", getAsAdmin("api/projects/plog/parse-log/all?start=5").body());
	}
}
