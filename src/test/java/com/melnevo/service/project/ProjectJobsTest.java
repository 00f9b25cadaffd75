/*
 * Drives project jobs through the running test server. Once for the class, it creates two local
 * Git repositories, external credentials naming them and a Java analysis profile. Each test then
 * creates its own projects, with distinct ids, by posting JSON as the administrator. Analysis and
 * deletion run asynchronously, so the tests wait with awaitBody or bounded polling loops before
 * they assert. The credentials are shared by all tests, and testReanalysis repoints "moving".
 */
package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.commitAll;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.getIndexLayer;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;
import static org.solmerio.engine.service.TestServer.postFileAsAdmin;
import static org.solmerio.engine.service.TestServer.send;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of projects, their connectors, credentials and analysis profiles, through the running server. */
public class ProjectJobsTest {

	/** The folder of a second Git repository, whose commit "other" adds a file with a task tag. */
	private static String other;

	/**
	 * A Git repository with the branches main and develop, named by the credentials "repo" and "moving", and a second
	 * one, named by the credentials "other".
	 */
	@BeforeAll
	public static void createRepositoryAndProfile(@TempDir File folder, @TempDir File otherFolder) throws Exception {
		// One commit "init" on main, then develop branched from it, so the repository has exactly
		// the two branches that the branch listing expects.
		try (Git git = Git.init().setInitialBranch("main").setDirectory(folder).call()) {
			Files.writeString(new File(folder, "A.java").toPath(), "class A {}");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
			git.branchCreate().setName("develop").call();
		}
		try (Git git = Git.init().setInitialBranch("main").setDirectory(otherFolder).call()) {
			Files.writeString(new File(otherFolder, "B.java").toPath(), "class B {\n// TODO later\n}");
			commitAll(git, "other", 1_000_000);
		}
		// Backslashes become slashes so that a Windows path can be placed in a JSON string without
		// escaping.
		other = otherFolder.getAbsolutePath().replace("\\", "/");
		// "repo" and "moving" both name the first repository. Only "moving" is repointed later, so
		// projects on "repo" keep their repository.
		for (String name : new String[] { "repo", "moving" }) {
			sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"" + name + "\",\"uri\":\""
					+ folder.getAbsolutePath().replace("\\", "/") + "\"}");
		}
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"other\",\"uri\":\"" + other + "\"}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Java\",\"languages\":[\"JAVA\"]}");
	}

	/** Returns the JSON of a project configuration with a Git connector on the given default branch. */
	private static String project(String id, String branch) {
		// The connector always uses account "repo". Tests switch repository by replacing the
		// quoted "\"repo\"", and the quotes keep that replacement from touching other text.
		return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"analysisProfileName\":\"Java\",\"connectors\":"
				+ "[{\"type\":\"Git\",\"options\":{\"Account\":\"repo\",\"Default branch name\":\"" + branch + "\"}}]}";
	}

	/** A reanalysis drops the project's analysis data and analyzes the repository that its credentials now name. */
	@Test
	public void testReanalysis() throws Exception {
		// The project uses the "moving" credentials. awaitBody waits until the first analysis
		// shows the init commit.
		sendAsAdmin("POST", "api/projects", project("mov", "main").replace("\"repo\"", "\"moving\""));
		awaitBody("api/projects/mov/repository-log-range", "\"message\":\"init\"");
		sendAsAdmin("PUT", "api/users/vera", "{\"username\":\"vera\",\"authenticator\":\"password\","
				+ "\"groupIds\":[],\"emailAddress\":\"v@example.com\",\"newPassword\":\"vera\"}");
		// A user without roles gets 403 when changing credentials, even with connector validation
		// skipped.
		assertEquals(403, send("PUT", "api/external-credentials?skip-connector-validation=true", "vera", "vera",
				"{\"credentialsName\":\"moving\",\"uri\":\"" + other + "\"}").statusCode());
		// Repointing "moving" to the second repository means the reanalysis must show its commit
		// "other" and no "init".
		sendAsAdmin("PUT", "api/external-credentials", "{\"credentialsName\":\"moving\",\"uri\":\"" + other + "\"}");
		assertEquals(204, sendAsAdmin("POST", "api/projects/mov/reanalysis", null).statusCode());
		assertFalse(awaitBody("api/projects/mov/repository-log-range", "\"message\":\"other\"").contains("init"));
	}

	/**
	 * A deleted project's stores are gone; created again on another repository, the project is analyzed and shows
	 * only that one, and no job of the deleted one.
	 */
	@Test
	public void testDeleteAndCreateAgain() throws Exception {
		// Deletion runs in the background. The loop polls at most 300 times at 100 ms, about 30 s,
		// until the id no longer resolves, and then the repository log index must be gone.
		sendAsAdmin("POST", "api/projects", project("again", "main"));
		awaitBody("api/projects/again/repository-log-range", "\"message\":\"init\"");
		sendAsAdmin("DELETE", "api/projects/again", null);
		for (int i = 0; i < 300 && getIndexLayer().resolveProject("again") != null; i++) {
			Thread.sleep(100);
		}
		assertFalse(getIndexLayer().openProjectStorageSystem("again").hasIndex("RepositoryLogIndex"));
		// The id is reused on the second repository. Only that commit may show, and the new
		// project's worker log must hold no deletion job.
		sendAsAdmin("POST", "api/projects", project("again", "main").replace("\"repo\"", "\"other\""));
		assertFalse(awaitBody("api/projects/again/repository-log-range", "\"message\":\"other\"").contains("init"));
		assertFalse(getAsAdmin("api/projects/again/logs/worker").body().contains("Deletion"));
	}

	/**
	 * A project created with the data of another one shows that project's blacklist, option values and uploaded
	 * findings; a reanalysis merges the kept upload again.
	 */
	@Test
	public void testCopyData() throws Exception {
		String source = project("source", "main").replace("\"repo\"", "\"other\"");
		sendAsAdmin("POST", "api/projects", source);
		String id = awaitBody("p/source/findings/?recursive=true", "TODO").replaceAll("(?s).*\"id\":\"(\\w+)\".*", "$1");
		// Tolerating the finding at main:HEAD puts it on the blacklist. awaitBody waits until the
		// blacklist lists it.
		sendAsAdmin("PUT", "api/projects/source/findings/tolerated?t=main:HEAD&operation=ADD",
				"{\"blacklistInfo\":{\"type\":\"TOLERATED\"},\"findingIds\":[\"" + id + "\"]}");
		awaitBody("p/source/finding-blacklist?t=main:HEAD", id);
		sendAsAdmin("PUT", "p/source/project-options/source?name=upload.max-age", "{\"maxUploadDays\":33}");
		// Uploads one external finding for B.java into partition "up", with the session created
		// automatically.
		sendAsAdmin("POST", "api/projects/source/external-analysis/session/auto-create/import-infos?partition=up",
				"{\"infos\":[{\"type\":\"findings\",\"uniformPath\":\"B.java\",\"resolvedFindings\":[],\"findings\":"
						+ "[{\"groupName\":\"g\",\"categoryName\":\"c\",\"message\":\"Uploaded\",\"location\":"
						+ "{\"uniformPath\":\"B.java\"}}]}]}");
		String findings = "api/projects/%s/findings/list?uniform-path=&recursive=true";
		awaitBody(String.format(findings, "source"), "Uploaded");
		// replace() turns every "source" in the JSON, id and name alike, into "copy". The account
		// stays "other".
		sendAsAdmin("POST", "api/projects?copy-data-from-project=source", source.replace("source", "copy"));
		awaitBody("p/copy/finding-blacklist?t=main:HEAD", id);
		assertEquals("{\"maxUploadDays\":33}", getAsAdmin("p/copy/project-options/copy?name=upload.max-age").body());
		awaitBody(String.format(findings, "copy"), "Uploaded");
		// An unknown source project gives 400, and no project is left behind, hence the 404.
		assertEquals(400, sendAsAdmin("POST", "api/projects?copy-data-from-project=nosuch", project("orphan", "main"))
				.statusCode());
		assertEquals(404, getAsAdmin("api/projects/orphan").statusCode());

		// The partition status names the branch and timestamp of the upload. The regex rewrites
		// them into "branch:timestamp", the commit path polled below.
		String status = "api/projects/source/external-analysis/status/commits/" + getAsAdmin(
				"api/projects/source/external-analysis/status/partitions/up").body()
				.replaceFirst("(?s).*\"branchName\":\"([^\"]*)\",\"timestamp\":(\\d+).*", "$1:$2");
		sendAsAdmin("POST", "api/projects/source/reanalysis", null);
		// The regex needs two occurrences of INTEGRATED, so the loop ends once the upload is
		// merged again after the reanalysis, or after about 30 s.
		for (int i = 0; i < 300 && !getAsAdmin(status).body().matches("(?s)(.*\"status\":\"INTEGRATED\"){2}.*"); i++) {
			Thread.sleep(100);
		}
		assertTrue(getAsAdmin(String.format(findings, "source")).body().contains("Uploaded"));
	}

	/** A project is created, read, changed and deleted; an invalid one is refused with the reason, an unknown one not found. */
	@Test
	public void testProjectLifecycle() throws Exception {
		assertEquals(201, sendAsAdmin("POST", "api/projects", project("p1", "main")).statusCode());
		HttpResponse<String> missingId = sendAsAdmin("POST", "api/projects", "{\"name\":\"x\"}");
		assertEquals(400, missingId.statusCode());
		assertEquals("Project could not be created. The project id is missing.", missingId.body());
		// A default branch that the repository lacks makes the creation fail with 400.
		assertEquals(400, sendAsAdmin("POST", "api/projects", project("p2", "nope")).statusCode());

		// A name change answers "false" and shows at once. Changing the default branch answers
		// "true", and the stored configuration then still contains main.
		assertEquals("false", sendAsAdmin("PUT", "api/projects/p1/configuration",
				project("p1", "main").replace("\"name\":\"p1\"", "\"name\":\"P One\"")).body());
		assertTrue(getAsAdmin("api/projects/p1/configuration").body().contains("\"name\":\"P One\""));
		assertEquals("true", sendAsAdmin("PUT", "api/projects/p1/configuration", project("p1", "develop")).body());
		assertTrue(getAsAdmin("api/projects/p1/configuration").body().contains("main"));

		assertEquals(204, sendAsAdmin("DELETE", "api/projects/p1", null).statusCode());
		assertFalse(getAsAdmin("api/projects").body().contains("\"p1\""));
		// Unknown projects give 404 on project sub-resources too.
		assertEquals(404, getAsAdmin("api/projects/nope/licenses").statusCode());
	}

	/**
	 * Branches are read from the repository, with an account that the project uses or that the user may view, and a
	 * connector naming a missing branch is reported.
	 */
	@Test
	public void testConnectorBranchesAndValidation() throws Exception {
		String connector = "{\"type\":\"Git\",\"options\":{\"Account\":\"repo\",\"Default branch name\":\"%s\"}}";
		// The listing is a JSON array, develop before main.
		assertEquals("[\"develop\",\"main\"]",
				sendAsAdmin("POST", "api/branches-retriever", String.format(connector, "main")).body());
		sendAsAdmin("POST", "api/projects", project("pv", "main"));
		sendAsAdmin("PUT", "api/users/ed", "{\"username\":\"ed\",\"authenticator\":\"password\","
				+ "\"groupIds\":[],\"emailAddress\":\"e@example.com\",\"newPassword\":\"ed\"}");
		// ed is Project Admin of pv only. He may list branches with "repo", which pv uses, but
		// gets 403 with "other".
		sendAsAdmin("POST", "api/roles/project-role-assignments/pv", "{\"added\":[{\"roleName\":\"Project Admin\","
				+ "\"subjectType\":\"USER\",\"subjectId\":\"ed\"}],\"removed\":[]}");
		assertEquals("[\"develop\",\"main\"]", send("POST", "api/branches-retriever?projectId=pv", "ed", "ed",
				String.format(connector, "main")).body());
		assertEquals(403, send("POST", "api/branches-retriever?projectId=pv", "ed", "ed",
				String.format(connector, "main").replace("repo", "other")).statusCode());
		// Validation answers "success", or a message that starts with the name of the missing
		// default branch.
		assertEquals("success", sendAsAdmin("PUT", "validate-connector", String.format(connector, "main")).body());
		assertTrue(sendAsAdmin("PUT", "validate-connector", String.format(connector, "x")).body()
				.startsWith("Default branch 'x' not found"));
	}

	/** A project configuration and an analysis profile are exported and imported again under a new name. */
	@Test
	public void testExportAndImport() throws Exception {
		sendAsAdmin("POST", "api/projects", project("exp", "main"));
		String exported = getAsAdmin("project-configuration-export/exp.tsproject").body();
		// Replacing ">exp<" renames the project in the exported text before the import.
		assertEquals("success", postFileAsAdmin("project-configuration-export", "projectConfiguration",
				exported.replace(">exp<", ">exp2<")).body());
		assertTrue(getAsAdmin("api/projects/exp2/configuration").body().contains("\"Account\":\"repo\""));
		// Importing the unchanged export, whose project already exists, gives 500.
		assertEquals(500, postFileAsAdmin("project-configuration-export", "projectConfiguration", exported)
				.statusCode());

		String profile = getAsAdmin("analysis-profile-export/Java.tsanalysisprofile").body();
		assertEquals("success", postFileAsAdmin("analysis-profile-export", "analysisProfile",
				profile.replace(">Java<", ">Java copy<")).body());
		// The space in the copied profile's name is URL-encoded as %20 in the path.
		assertTrue(getAsAdmin("api/analysis-profiles/Java%20copy").body().contains("JAVA"));
	}

	/** Threshold configurations derive from a base, are checked, and their documentation renders the stored data. */
	@Test
	public void testThresholdConfigurationsAndDocumentation() throws Exception {
		// Base holds two thresholds: Clones marked lowerIsBetter, and Coverage without that flag.
		String base = "{\"name\":\"Base\",\"thresholds\":[{\"metric\":\"Clones\",\"yellow\":0.1,\"red\":0.2,"
				+ "\"lowerIsBetter\":true},{\"metric\":\"Coverage\",\"yellow\":0.8,\"red\":0.6}]}";
		assertEquals(204, sendAsAdmin("POST", "api/metric-threshold-configurations", base).statusCode());
		// Derived overrides only Clones. A base configuration name that does not exist is refused
		// with 400.
		assertEquals(204, sendAsAdmin("POST", "api/metric-threshold-configurations", "{\"name\":\"Derived\","
				+ "\"baseConfigurationName\":\"Base\",\"thresholds\":[{\"metric\":\"Clones\",\"yellow\":0.05,"
				+ "\"red\":0.1,\"lowerIsBetter\":true}]}").statusCode());
		assertEquals(400, sendAsAdmin("POST", "api/metric-threshold-configurations",
				"{\"name\":\"Orphan\",\"baseConfigurationName\":\"None\"}").statusCode());

		// Loading with base configurations merges them: Derived's own Clones value 0.05 and the
		// inherited Coverage both appear.
		String evaluated = getAsAdmin("api/metric-threshold-configurations/Derived?load-with-base-configurations=true").body();
		assertTrue(evaluated.contains("\"yellow\":0.05") && evaluated.contains("Coverage"), evaluated);
		// The documentation renders one table row per threshold: metric, yellow, red and
		// direction. Coverage, with no lowerIsBetter, reads "higher".
		assertTrue(getAsAdmin("threshold-configuration-documentation?threshold=Base").body()
				.contains("| Coverage | 0.8 | 0.6 | higher |"));
	}
}
