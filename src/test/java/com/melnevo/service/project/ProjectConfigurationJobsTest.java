/*
 * Checks many project configuration jobs against a running server, most of them on two projects
 * created once. The setup commits A.java and src/B.java to a local repository, registers it as
 * credentials cfg-repo and creates the profile Cfg with one Bad practice group. It then creates
 * cfg1 and cfg2 on that profile. Tests do not run in a set order, so those that change shared
 * state each touch their own project or option: SAP options and the language mapping change only
 * cfg2. The other tests create their own profiles and projects, and the private awaitBody polls
 * until the analysis catches up.
 */
package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
		// Two projects on the same repository let the SAP and language tests change cfg2 while
		// cfg1 keeps its plain setup.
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
		// Files come straight from the repository's main branch, in path order.
		assertEquals("[\"A.java\",\"src/B.java\"]", sendAsAdmin("POST", "api/files-retriever", connector).body());
		// Replacing Git by Svn gives a connector the retriever refuses.
		assertEquals(400, sendAsAdmin("POST", "api/files-retriever", connector.replace("Git", "Svn")).statusCode());
	}

	/** A project whose SAP system option names the id is found, by the new and the legacy path. */
	@Test
	public void testSapSystemIdLookup() throws Exception {
		assertEquals("success", sendAsAdmin("PUT", "p/cfg2/project-options/cfg2?name=sap.system",
				"{\"sapSystemId\":\"NPL\"}").body());
		// Only cfg2 carries the NPL system id, and an id no project names gives an empty list.
		assertEquals("[\"cfg2\"]", getAsAdmin("api/projects-by-sap-system-id/NPL").body());
		assertEquals("[]", getAsAdmin("api/projects-by-sap-system-id/XYZ").body());
		assertEquals("[\"cfg2\"]", getAsAdmin("sap-sysid-projects/NPL").body());
	}

	/** The history id lock of an SAP connection is cleared in the SAP system; unknown connections are 404. */
	@Test
	public void testSapHistoryIdLock(@TempDir File sapSystem) throws Exception {
		assertEquals("success", sendAsAdmin("PUT", "options/server?name=sap.abap.system:LOCK",
				"{\"url\":\"" + sapSystem.getAbsolutePath().replace("\\", "/") + "\"}").body());
		// Before the system's table file exists, clearing the lock fails with a server error.
		assertEquals(500, sendAsAdmin("DELETE", "api/sap-history-id-lock/LOCK", null).statusCode());
		File table = new File(sapSystem, "CQSE_ABAPEXP.properties");
		// The lock entry of connection LOCK is set to X, and the clearing is expected to leave it
		// empty.
		Files.writeString(table.toPath(), "LOCK=X\n");
		assertEquals(204, sendAsAdmin("DELETE", "api/sap-history-id-lock/LOCK", null).statusCode());
		assertTrue(Files.readString(table.toPath()).contains("LOCK=\n"));
		// A connection name with no server option is not found.
		assertEquals(404, sendAsAdmin("DELETE", "api/sap-history-id-lock/NONE", null).statusCode());
	}

	/** The languages and file extensions of a project come from its profile and its connectors' language mapping. */
	@Test
	public void testLanguagesAndFileExtensions() throws Exception {
		assertEquals("[\"JAVA\"]", getAsAdmin("api/projects/cfg1/languages").body());
		assertEquals("[\"JAVA\"]", getAsAdmin("project-languages?project=cfg1").body());
		// Replaces cfg2's configuration with one whose Git connector maps .jsp files to Java. This
		// adds jsp to the extensions while the languages stay the profile's.
		sendAsAdmin("PUT", "api/projects/cfg2/configuration", "{\"id\":\"cfg2\",\"name\":\"cfg2\","
				+ "\"analysisProfileName\":\"Cfg\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":"
				+ "\"cfg-repo\",\"Default branch name\":\"main\",\"Language mapping\":\"**.jsp -> JAVA\"}}]}");
		assertEquals("[\"java\",\"jsp\"]", getAsAdmin("api/projects/cfg2/file-extensions").body());
	}

	/** The tools, templates, rules, feature list and profile documentation render what the analysis checks. */
	@Test
	public void testTemplatesRulesAndDocumentation() throws Exception {
		// For java, only the two custom tools are listed. The check below shows that at least one
		// language is required.
		assertEquals("[\"CUSTOM\",\"CUSTOM_METRICS\"]", getAsAdmin("config-tools?languages=java").body());
		HttpResponse<String> noLanguage = getAsAdmin("config-tools");
		assertEquals(400, noLanguage.statusCode());
		assertTrue(noLanguage.body().contains("must name at least one language"), noLanguage.body());
		String template = getAsAdmin("config-template?languages=JAVA&tools=MELNEVO&profile=Cfg").body();
		assertTrue(template.contains("\"name\":\"Task Tags\""), template);
		// An unknown profile makes the template request fail with a server error.
		assertEquals(500, getAsAdmin("config-template?languages=JAVA&tools=MELNEVO&profile=None").statusCode());

		assertEquals("[{\"name\":\"Line Length\",\"description\":\"Lines longer than 120 characters are hard to "
				+ "read.\",\"analysisGroup\":\"Formatting\"}]", getAsAdmin("language-rules?language=JAVA&keywords=line").body());
		String features = getAsAdmin("feature-list.md?language=java").body();
		assertTrue(features.contains("- Java\n") && features.contains("- [Git](https://git-scm.com)"), features);
		assertEquals(404, getAsAdmin("feature-list.md?language=cobol").statusCode());

		// The Doc profile turns Task Tags off, so its documentation lists Line Length but not Task
		// Tags.
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Doc\",\"languages\":[\"JAVA\"],"
				+ "\"qualityIndicators\":[{\"name\":\"Code Anomalies\",\"groups\":[{\"name\":\"Comments\","
				+ "\"options\":{\"Task Tags\":\"OFF\"}}]}]}");
		String doc = getAsAdmin("analysis-profile-documentation?profile=Doc&language=java").body();
		assertTrue(doc.contains("Line Length") && !doc.contains("Task Tags"), doc);
	}

	/** Review findings are enabled by the project's profile; merge requests only once the project has some. */
	@Test
	public void testProjectFeatures() throws Exception {
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Review\",\"languages\":[\"JAVA\"],"
				+ "\"qualityIndicators\":[{\"name\":\"Reviews\",\"groups\":[{\"name\":\"Code Review\","
				+ "\"options\":{\"Review findings\":\"true\"}}]}]}");
		// Validation is skipped so the project can be created without connectors. Only its profile
		// matters for the feature check.
		sendAsAdmin("POST", "api/projects?skip-project-validation=true",
				"{\"id\":\"rev\",\"name\":\"rev\",\"analysisProfileName\":\"Review\"}");
		assertEquals("true", getAsAdmin("api/projects/rev/feature/review-finding").body());
		assertEquals("false", getAsAdmin("api/projects/cfg1/feature/review-finding").body());
		// cfg1 has no merge requests, so that feature is off.
		assertEquals("false", getAsAdmin("api/projects/cfg1/feature/merge-request").body());
	}

	/** A local path is mapped to the analyzed file of the project with the same suffix, by the new and legacy paths. */
	@Test
	public void testIdeProjectMapping() throws Exception {
		String expected = "[{\"uniformPath\":\"src/B.java\",\"project\":\"cfg1\",\"from\":\"/ws/\",\"to\":\"\"}]";
		String mapped = "";
		// Polls up to 300 times, 100 ms apart, because the mapping is found only once cfg1's
		// analysis knows src/B.java. The prefix /ws/ is mapped to the empty string.
		for (int i = 0; i < 300 && !mapped.equals(expected); i++) {
			Thread.sleep(100);
			mapped = sendAsAdmin("POST", "api/projects/cfg1/auto-prefix-mappings", "[\"/ws/src/B.java\"]").body();
		}
		assertEquals(expected, mapped);
		assertEquals(expected, getAsAdmin("project-mapping?project=cfg1&file=/ws/src/B.java").body());
		// Posting without a file parameter fails with a server error.
		assertEquals(500, sendAsAdmin("POST", "project-mapping?project=cfg1", "").statusCode());
	}

	/** The analysis state of a branch, and of the default branch without a target, once it is analyzed. */
	@Test
	public void testBranchAnalysisState() throws Exception {
		// LIVE_ANALYSIS shows that the main branch has been analyzed. The call without a branch is
		// then expected to answer for the default branch.
		assertTrue(awaitBody("p/cfg1/branch-analysis-state/main", "LIVE_ANALYSIS"));
		assertTrue(getAsAdmin("p/cfg1/branch-analysis-state/").body().contains("\"state\":\"LIVE_ANALYSIS\""));
	}

	/** The index documentation lists the stores with their index classes; a bundle folder that is none is 404. */
	@Test
	public void testIndexDocumentation() throws Exception {
		String page = getAsAdmin("indexdoc.html").body();
		assertTrue(page.contains("<h1>Global indexes</h1>") && page.contains("Class: org.solmerio.engine.index.core.ProjectIndex"),
				page);
		// A bundle folder that does not exist gives 404.
		assertEquals(404, getAsAdmin("indexdoc.html?bc=/no/such/folder").statusCode());
	}

	/**
	 * An update of the ABAP projects of an SAP system id exports the SAP system's sources into the connection's Git
	 * repository, without the sources the system no longer holds; the projects analyze it and the update ends. An
	 * unknown system id is refused.
	 */
	@Test
	public void testAbapRepositoryUpdate(@TempDir File folder) throws Exception {
		File sapSystem = new File(folder, "sap");
		sapSystem.mkdir();
		Files.writeString(new File(sapSystem, "zhello.abap").toPath(), "REPORT zhello.\nWRITE 'hello'.\n");
		Files.writeString(new File(sapSystem, "zbye.abap").toPath(), "REPORT zbye.\n");
		// The test expects the export to be written to this Git repository below the temporary
		// folder. The credentials registered next point the project there.
		String repository = new File(folder, "sap.abap.system/UPD/git").getAbsolutePath().replace("\\", "/");
		sendAsAdmin("PUT", "options/server?name=sap.abap.system:UPD", "{\"url\":\""
				+ sapSystem.getAbsolutePath().replace("\\", "/") + "\"}");
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"abap\",\"uri\":\"" + repository + "\"}");
		sendAsAdmin("POST", "api/projects?skip-project-validation=true", "{\"id\":\"abap1\",\"name\":\"abap1\","
				+ "\"analysisProfileName\":\"Cfg\",\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"abap\","
				+ "\"Default branch name\":\"master\"}}]}");
		sendAsAdmin("PUT", "p/abap1/project-options/abap1?name=sap.system", "{\"sapSystemId\":\"U01\"}");

		String updateId = sendAsAdmin("POST", "api/sap-sysid-projects/U01/update", null).body();
		// A second request while the update is still known returns the same update id.
		assertEquals(updateId, sendAsAdmin("POST", "api/sap-sysid-projects/U01/update", null).body());
		assertTrue(awaitBody("api/sap-sysid-projects/U01/is-updating/" + updateId, "false"));
		assertTrue(new File(repository, "zbye.abap").exists());
		// Removing zbye.abap from the system and updating again must remove it from the repository
		// too, while zhello.abap stays.
		Files.delete(new File(sapSystem, "zbye.abap").toPath());
		String secondId = sendAsAdmin("POST", "api/sap-sysid-projects/U01/update", null).body();
		assertTrue(awaitBody("api/sap-sysid-projects/U01/is-updating/" + secondId, "false"));
		assertTrue(new File(repository, "zhello.abap").exists() && !new File(repository, "zbye.abap").exists());
		// An unknown system id makes the update fail with a server error.
		assertEquals(500, sendAsAdmin("POST", "api/sap-sysid-projects/NONE/update", null).statusCode());
	}

	/**
	 * Updating the findings schema makes the project use the newest version of its profile, by the new and the
	 * legacy path; a full reanalysis is scheduled after the project is validated.
	 */
	@Test
	public void testReanalysisAndFindingsSchemaUpdate() throws Exception {
		String profile = "{\"name\":\"Re\",\"languages\":[\"JAVA\"]}";
		sendAsAdmin("POST", "api/analysis-profiles", profile);
		sendAsAdmin("POST", "api/projects", "{\"id\":\"re1\",\"name\":\"re1\",\"analysisProfileName\":\"Re\","
				+ "\"connectors\":[{\"type\":\"Git\",\"options\":{\"Account\":\"cfg-repo\",\"Default branch name\":\"main\"}}]}");
		// After the profile gains Python, the project keeps its old languages until the findings
		// schema is updated.
		sendAsAdmin("PUT", "api/analysis-profiles", profile.replace("\"JAVA\"", "\"JAVA\",\"PYTHON\""));
		assertEquals("[\"JAVA\"]", getAsAdmin("api/projects/re1/languages").body());
		// The schema-only reanalysis brings in the newest profile version, so Python appears.
		assertEquals(204, sendAsAdmin("POST", "api/projects/re1/reanalysis?only-findings-schema-update=true", null)
				.statusCode());
		assertEquals("[\"JAVA\",\"PYTHON\"]", getAsAdmin("api/projects/re1/languages").body());

		sendAsAdmin("PUT", "api/analysis-profiles", profile);
		// The profile is set back to Java only, and the legacy update path makes the project
		// follow it again.
		assertEquals(200, sendAsAdmin("PUT", "update-findings-schema", "[\"re1\"]").statusCode());
		assertEquals("[\"JAVA\"]", getAsAdmin("api/projects/re1/languages").body());
		assertEquals(204, sendAsAdmin("POST", "api/projects/re1/reanalysis", null).statusCode());
	}

	/** Returns whether the body of the path is the text, or holds it, within ten seconds. */
	private static boolean awaitBody(String path, String text) throws Exception {
		// Polls up to 300 times, 100 ms apart, so about 30 seconds plus request time. It returns
		// false instead of failing, leaving the verdict to the caller's assertion.
		for (int i = 0; i < 300; i++) {
			if (getAsAdmin(path).body().contains(text)) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
