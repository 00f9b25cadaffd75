package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration jobs of projects (groups, files, languages, SAP lookup), through the running server. */
public class ProjectConfigurationJobsTest {

	/** A Git repository, its credentials "cfg-repo", a profile with one analysis group and two projects on it. */
	@BeforeAll
	public static void createProjects(@TempDir File folder) throws Exception {
		try (Git git = Git.init().setInitialBranch("main").setDirectory(folder).call()) {
			Files.writeString(new File(folder, "A.java").toPath(), "class A {}");
			new File(folder, "src").mkdir();
			Files.writeString(new File(folder, "src/B.java").toPath(), "class B {}");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
		}
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"cfg-repo\",\"uri\":\""
				+ folder.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Cfg\",\"languages\":[\"JAVA\"],"
				+ "\"qualityIndicators\":[{\"name\":\"Code Anomalies\",\"groups\":[{\"name\":\"Bad practice\","
				+ "\"options\":{\"Empty blocks\":\"true\"}}]}]}");
		for (String id : new String[] { "cfg1", "cfg2" }) {
			sendAsAdmin("POST", "api/projects", "{\"id\":\"" + id + "\",\"name\":\"" + id
					+ "\",\"analysisProfileName\":\"Cfg\",\"connectors\":[{\"type\":\"Git\",\"options\":"
					+ "{\"Account\":\"cfg-repo\",\"Default branch name\":\"main\"}}]}");
		}
	}

	/** An analysis group of the project's profile is returned; an unknown one is 404. */
	@Test
	public void testAnalysisGroup() throws Exception {
		assertTrue(getAsAdmin("api/projects/cfg1/configuration/analysis-groups/Bad%20practice").body()
				.contains("\"Empty blocks\":\"true\""));
		assertEquals(404, getAsAdmin("api/projects/cfg1/configuration/analysis-groups/None").statusCode());
	}

	/** The files of the connector's default branch are listed from the repository. */
	@Test
	public void testFilesRetriever() throws Exception {
		String connector = "{\"type\":\"Git\",\"options\":{\"Account\":\"cfg-repo\",\"Default branch name\":\"main\"}}";
		assertEquals("[\"A.java\",\"src/B.java\"]", sendAsAdmin("POST", "api/files-retriever", connector).body());
		assertEquals(400, sendAsAdmin("POST", "api/files-retriever", connector.replace("Git", "Svn")).statusCode());
	}

	/** A project whose SAP system option names the id is found, by the new and the legacy path. */
	@Test
	public void testSapSystemIdLookup() throws Exception {
		assertEquals("success", sendAsAdmin("PUT", "p/cfg2/project-options/cfg2?name=sap.system",
				"{\"sapSystemId\":\"NPL\"}").body());
		assertEquals("[\"cfg2\"]", getAsAdmin("api/projects-by-sap-system-id/NPL").body());
		assertEquals("[]", getAsAdmin("api/projects-by-sap-system-id/XYZ").body());
		assertEquals("[\"cfg2\"]", getAsAdmin("sap-sysid-projects/NPL").body());
	}
}
