package com.melnevo.service.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.send;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import com.melnevo.core.authenticate.github.GitHubServerStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;

/** The GitHub app's installations and repositories, and projects created from them, over HTTP. */
public class GitHubAppJobsTest {

	/**
	 * A GitHub user sees the app's installations and their repositories, creates a project from one, which is
	 * analyzed with the repository's issues; a repository of an owner without installation is refused.
	 */
	@Test
	public void testInstallationsRepositoriesAndProjectCreation(@TempDir File folder) throws Exception {
		File repository = new File(folder, "demo");
		try (Git git = Git.init().setInitialBranch("main").setDirectory(repository).call()) {
			Files.writeString(new File(repository, "A.java").toPath(), "class A {}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
		}
		Files.writeString(new File(folder, "users").toPath(), "gil:gilpw:Gil Gray:gil@example.org\n");
		// Three installations are defined, but only 11 (gil's own) and 12 (acme, which names gil
		// in its third field) are expected to be listed for gil; 13 is not.
		Files.writeString(new File(folder, "installations").toPath(), "11:gil:\n12:acme:gil\n13:other:\n");
		Files.writeString(new File(folder, "repositories").toPath(), "gil/demo:" + repository.getAbsolutePath()
				+ ":main:A demo\nacme/tool:" + repository.getAbsolutePath() + ":main:\n");
		// Two issues of gil/demo, one open and one closed. Both are expected to be imported later,
		// so the count to wait for is 2.
		Files.writeString(new File(folder, "issues").toPath(), "gil/demo:1:open:Fix it\ngil/demo:2:closed:Done\n");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties properties = new Properties();
		properties.setProperty("github.port", String.valueOf(port));
		properties.setProperty("github.users", new File(folder, "users").toString());
		properties.setProperty("github.installations", new File(folder, "installations").toString());
		properties.setProperty("github.repositories", new File(folder, "repositories").toString());
		properties.setProperty("github.issues", new File(folder, "issues").toString());
		properties.setProperty("github.client-id", "app");
		properties.setProperty("github.client-secret", "secret");
		properties.setProperty("github.redirect-url", TestServer.getBaseUrl() + "api/github/oauth");
		GitHubServerStandIn gitHub = new GitHubServerStandIn(properties);
		sendAsAdmin("PUT", "options/server?name=github.application", "{\"url\":\"http://127.0.0.1:" + port
				+ "\",\"urlName\":\"melnevo-app\",\"clientId\":\"app\",\"clientSecret\":\"secret\","
				+ "\"createUserOnFirstLogin\":true,\"groups\":[\"Administrators\"]}");
		// Projects created from GitHub repositories are expected to use this profile name, so it
		// must exist before the project is created.
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Melnevo.io (default)\",\"languages\":[\"JAVA\"]}");
		HttpClient client = HttpClient.newHttpClient();
		String callback = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
				+ "/login/oauth/authorize")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("login=gil&password=gilpw&client_id=app")).build(),
				HttpResponse.BodyHandlers.ofString()).headers().firstValue("Location").get();
		// Following the callback makes the server set a session cookie. Splitting at the first
		// semicolon keeps only name=value and drops the attributes.
		String cookie = client.send(HttpRequest.newBuilder(URI.create(callback)).build(),
				HttpResponse.BodyHandlers.ofString()).headers().firstValue("Set-Cookie").get().split(";")[0];

		assertEquals("{\"urlName\":\"melnevo-app\",\"installations\":[{\"id\":11,\"userOrOrganization\":\"gil\"},"
				+ "{\"id\":12,\"userOrOrganization\":\"acme\"}]}",
				send("GET", "api/github/app-installations", cookie, null).body());
		// demo is listed with its description and as not yet analyzed. acme's repository appears
		// through installation 12.
		String repositories = send("GET", "api/repositories/github", cookie, null).body();
		assertTrue(repositories.contains("\"name\":\"demo\",\"isPrivate\":false,\"description\":\"A demo\","
				+ "\"isAnalyzed\":false") && repositories.contains("\"owner\":\"acme\""), repositories);

		// The returned project id joins owner and name with an underscore. The voting setting sent
		// in the body is stored, and comments default to off.
		HttpResponse<String> created = send("POST", "api/repositories/github?owner=gil&name=demo", cookie, null,
				"{\"votingEnabled\":true}");
		assertEquals("gil_demo", created.body());
		assertEquals("{\"votingEnabled\":true,\"commentsEnabled\":false}",
				send("GET", "api/repositories/github/gil_demo/settings", cookie, null).body());
		// After creation, the repository listing is expected to mark a repository as analyzed.
		assertTrue(send("GET", "api/repositories/github", cookie, null).body().contains("\"isAnalyzed\":true"));
		awaitBody("api/projects/gil_demo/branches", "\"main\"");
		assertTrue(getAsAdmin("api/projects/gil_demo/branches").body().contains("\"liveBranches\":[\"main\"]"));
		// Polls up to 300 times, 100 ms apart, until both issues are indexed. The id assertion
		// then shows whether they arrived.
		for (int i = 0; i < 300 && !getAsAdmin("api/projects/gil_demo/issues/count").body().equals("2"); i++) {
			Thread.sleep(100);
		}
		assertEquals("[\"1\",\"2\"]", getAsAdmin("api/projects/gil_demo/issues/ids").body());

		HttpResponse<String> refused = send("POST", "api/repositories/github?owner=nobody&name=x", cookie, null, "{}");
		assertEquals(400, refused.statusCode());
		assertEquals("No GitHub app installation present for nobody!", refused.body());
		gitHub.stop();
	}
}
