package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of projects, their connectors, credentials and analysis profiles, through the running server. */
public class ProjectJobsTest {

	/** A Git repository with the branches main and develop, named by the credentials "repo". */
	@BeforeAll
	public static void createRepositoryAndProfile(@TempDir File folder) throws Exception {
		try (Git git = Git.init().setInitialBranch("main").setDirectory(folder).call()) {
			Files.writeString(new File(folder, "A.java").toPath(), "class A {}");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
			git.branchCreate().setName("develop").call();
		}
		sendAsAdmin("POST", "api/external-credentials",
				"{\"credentialsName\":\"repo\",\"uri\":\"" + folder.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Java\",\"languages\":[\"JAVA\"]}");
	}

	/** Returns the JSON of a project configuration with a Git connector on the given default branch. */
	private static String project(String id, String branch) {
		return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"analysisProfileName\":\"Java\",\"connectors\":"
				+ "[{\"type\":\"Git\",\"options\":{\"Account\":\"repo\",\"Default branch name\":\"" + branch + "\"}}]}";
	}

	/** A project is created, read, changed and deleted; an invalid one is refused with the reason. */
	@Test
	public void testProjectLifecycle() throws Exception {
		assertEquals(201, sendAsAdmin("POST", "api/projects", project("p1", "main")).statusCode());
		HttpResponse<String> missingId = sendAsAdmin("POST", "api/projects", "{\"name\":\"x\"}");
		assertEquals(400, missingId.statusCode());
		assertEquals("Project could not be created. The project id is missing.", missingId.body());
		assertEquals(400, sendAsAdmin("POST", "api/projects", project("p2", "nope")).statusCode());

		assertEquals("false", sendAsAdmin("PUT", "api/projects/p1/configuration",
				project("p1", "main").replace("\"name\":\"p1\"", "\"name\":\"P One\"")).body());
		assertTrue(getAsAdmin("api/projects/p1/configuration").body().contains("\"name\":\"P One\""));
		assertEquals("true", sendAsAdmin("PUT", "api/projects/p1/configuration", project("p1", "develop")).body());
		assertTrue(getAsAdmin("api/projects/p1/configuration").body().contains("main"));

		assertEquals(204, sendAsAdmin("DELETE", "api/projects/p1", null).statusCode());
		assertFalse(getAsAdmin("api/projects").body().contains("\"p1\""));
	}

	/** Branches are read from the repository, and a connector naming a missing branch is reported. */
	@Test
	public void testConnectorBranchesAndValidation() throws Exception {
		String connector = "{\"type\":\"Git\",\"options\":{\"Account\":\"repo\",\"Default branch name\":\"%s\"}}";
		assertEquals("[\"develop\",\"main\"]",
				sendAsAdmin("POST", "api/branches-retriever", String.format(connector, "main")).body());
		assertEquals("success", sendAsAdmin("PUT", "validate-connector", String.format(connector, "main")).body());
		assertTrue(sendAsAdmin("PUT", "validate-connector", String.format(connector, "x")).body()
				.startsWith("Default branch 'x' not found"));
	}
}
