/*
 * Builds a small Git repository, registers it as a GitLab-hosted project on the shared server and
 * checks what the server derives from its history. Setup commits A and B on main at seconds 1000
 * and 2000, then a feature branch that replaces B.java with C.java at second 3000, and waits until
 * the analysis has reached the feature head. The tests then query the last change of files, merge
 * base and churn of feature into main, and send GitLab, GitHub and Bitbucket Cloud hook events;
 * commits made in later tests go onto main. Since each test builds on the repository as left by
 * setup, its commit times are chosen to come after all earlier ones.
 */
package org.solmerio.engine.service.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.awaitBody;
import static org.solmerio.engine.service.TestServer.commitAll;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.send;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.File;
import java.nio.file.Files;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Element last change, merge requests and web hooks on a GitLab-hosted repository with two branches. */
public class RepositoryJobsTest {

	/** The repository (at ".../group/shop"): main, and feature that renames a file. */
	private static Git git;

	/** The location of the repository. */
	private static String location;

	/** Creates the repository and the project on it, and waits for its analysis. */
	@BeforeAll
	public static void createProject(@TempDir File folder) throws Exception {
		// The folder ends in "group/shop", the same path the GitLab hook event names as
		// path_with_namespace.
		File repository = new File(folder, "group/shop");
		// Backslashes become slashes so that the path fits into JSON and URIs on every platform.
		location = repository.getAbsolutePath().replace("\\", "/");
		git = Git.init().setDirectory(repository).setInitialBranch("main").call();
		commit("A.java", "class A {} // TODO tidy\n", "Add A", 1000);
		commit("B.java", "class B {}\n", "Add B", 2000);
		git.checkout().setCreateBranch(true).setName("feature").call();
		// The file is deleted from disk and its removal staged with rm, because adding "." does
		// not stage deleted files.
		new File(location, "B.java").delete();
		git.rm().addFilepattern("B.java").call();
		// C.java gets the same content that B.java had, at second 3000.
		commit("C.java", "class B {}\n", "Rename B", 3000);
		// Switching back to main makes later commits in the tests land on main, not on feature.
		git.checkout().setName("main").call();
		// The credentials point at the local repository path, typed as a GitLab source code
		// repository; the project below refers to them by the name "shop".
		sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"shop\",\"uri\":\""
				+ location + "\",\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\","
				+ "\"connectorEnum\":\"GITLAB\"}}");
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Repo\",\"languages\":[\"JAVA\"]}");
		assertEquals(201, sendAsAdmin("POST", "api/projects", "{\"id\":\"shop\",\"name\":\"shop\","
				+ "\"analysisProfileName\":\"Repo\",\"connectors\":"
				+ "[{\"type\":\"Git\",\"options\":{\"Account\":\"shop\"}}]}").statusCode());
		// The analysis runs in the background, so setup waits until the newest feature commit is
		// visible.
		awaitBody("p/shop/repository-log-last-change/C.java?t=feature:HEAD", "Rename B");
	}

	/** Commits the file at the given second. */
	private static void commit(String path, String content, String message, long second) throws Exception {
		Files.writeString(new File(location, path).toPath(), content);
		commitAll(git, message, second);
	}

	/** The last change of a file on each branch, at a time, and of a file that never existed. */
	@Test
	public void elementLastChange() throws Exception {
		// A.java was not changed on feature, so its last change there is the main commit the
		// branch was created from.
		assertTrue(getAsAdmin("p/shop/repository-log-last-change/A.java?t=feature:HEAD").body()
				.contains("\"message\":\"Add A\""));
		assertTrue(getAsAdmin("p/shop/repository-log-last-change/B.java?t=main:HEAD").body()
				.contains("\"message\":\"Add B\""));
		// Timestamps are in milliseconds: main at 1500000 is before "Add B" at 2000000, so B.java
		// did not exist yet and the answer is the JSON "null".
		assertEquals("null", getAsAdmin("p/shop/repository-log-last-change/B.java?t=main:1500000").body());
		// Without a t parameter the file is looked up at the default head; Z.java never existed
		// there.
		assertEquals("null", getAsAdmin("p/shop/repository-log-last-change/Z.java").body());
	}

	/** The merge base of the branches and the commits only the feature branch has; without a common one, an error. */
	@Test
	public void mergeRequestParentInfo() throws Exception {
		// The merge base is "Add B" on main at 2000000; only the feature commit at 3000000 lies
		// between it and the feature head.
		String info = getAsAdmin("p/shop/merge-request-parent-info/?source=feature:HEAD&target=main:HEAD").body();
		assertTrue(info.startsWith("{\"mergeBase\":{\"branchName\":\"main\",\"timestamp\":2000000},\"fullMergeParentInfo\":"
				+ "{\"mergeBase\":{\"branchName\":\"main\",\"timestamp\":2000000},\"ancestorsOfSource\":[{\"branchName\":"
				+ "\"feature\",\"timestamp\":3000000}]}"), info);
		// A target branch that does not exist has no common ancestor, and the error comes back as
		// a message in the body.
		assertTrue(getAsAdmin("p/shop/merge-request-parent-info/?source=feature:HEAD&target=none:HEAD").body()
				.contains("\"errorMessage\":\"Could not find a common ancestor"));
	}

	/** The commits and the changed files of a merge of the feature branch: only its own commit and files. */
	@Test
	public void mergeRequestChurn() throws Exception {
		String churn = getAsAdmin("p/shop/merge-request-repository-churn/?source=feature:HEAD&target=main:HEAD").body();
		// Only the "Rename B" commit counts, because "Add B" is already part of the merge base.
		assertTrue(churn.contains("\"message\":\"Rename B\"") && churn.contains("\"findingChurns\":[{"), churn);
		assertFalse(churn.contains("Add B"), churn);
		// The changed files are B.java, deleted, and C.java, which the answer lists as EDIT.
		assertEquals("[{\"uniformPath\":\"B.java\",\"changeType\":\"DELETE\"},{\"uniformPath\":\"C.java\",\"changeType\":"
				+ "\"EDIT\"}]", getAsAdmin("p/shop/merge-request-element-churn/?source=feature:HEAD&target=main:HEAD").body());
		String delta = getAsAdmin("p/shop/finding-merge-request-churn/?source=feature:HEAD&target=main:HEAD").body();
		assertTrue(delta.contains("\"addedFindings\":[]") && delta.contains("\"removedFindings\":[]"), delta);
		assertTrue(getAsAdmin("p/shop/finding-merge-request-badge.svg/?source=feature:HEAD&target=main:HEAD").body()
				.startsWith("<svg"));
		// With a missing target the badge still answers, showing an error text instead of counts.
		assertTrue(getAsAdmin("p/shop/finding-merge-request-badge.svg/?source=feature:HEAD&target=none:HEAD").body()
				.contains("error"));
	}

	/** A merge request event registers the merge request with its delta; a push event updates the repository. */
	@Test
	public void gitLabWebHook() throws Exception {
		// Merge request 7 is described in the repository's config before the hook event names it
		// by iid 7.
		StoredConfig config = git.getRepository().getConfig();
		config.setString("merge-request", "7", "source", "feature");
		config.setString("merge-request", "7", "target", "main");
		config.setString("merge-request", "7", "title", "Rename B to C");
		config.save();
		// Hook calls carry no login; the X-Gitlab-Event header names the event type.
		assertEquals(200, send("POST", "api/gitlab/web-hook", null, null, "{\"object_kind\":\"merge_request\","
				+ "\"project\":{\"path_with_namespace\":\"group/shop\",\"git_http_url\":\"" + location + "\"},"
				+ "\"object_attributes\":{\"iid\":7}}", "X-Gitlab-Event", "Merge Request Hook").statusCode());
		// The merge request is registered in the background, so the test waits until its title
		// appears.
		assertTrue(awaitBody("api/projects/shop/merge-requests", "Rename B to C").contains("\"sourceBranch\":\"feature\""));
		assertTrue(getAsAdmin("api/projects/shop/merge-requests/group/shop/7/delta").body()
				.contains("\"changedFiles\":[\"B.java\",\"C.java\"]"));
		// The voting record keys the merge request by the feature head at 3000000 and counts the
		// two changed files.
		assertTrue(getAsAdmin("p/shop/debug-dump-voting-records").body()
				.contains("feature:3000000: (feature:3000000, group/shop#7 approved: 0 findings in 2 changed files)"));

		commit("D.java", "class D {}\n", "Add D", 4000);
		// A push event on the second hook path makes the server fetch the repository again.
		assertEquals(200, send("POST", "gitlab-hook", null, null, "{\"repository\":{\"git_http_url\":\"" + location
				+ "\"}}", "X-Gitlab-Event", "Push Hook").statusCode());
		awaitBody("p/shop/repository-log-last-change/D.java", "Add D");
		// A truncated JSON body is answered 400.
		assertEquals(400, send("POST", "api/gitlab/web-hook", null, null, "{\"repository\":", "X-Gitlab-Event", "Push Hook")
				.statusCode());
		// Without the event header the call is answered 400.
		assertEquals(400, send("POST", "api/gitlab/web-hook", null, null, "{}").statusCode());
	}

	/** GitHub events must carry the signature of the configured secret; an installation event records the account. */
	@Test
	public void gitHubWebHook() throws Exception {
		// The webhook secret configured here is the key with which incoming GitHub events must be
		// signed.
		sendAsAdmin("PUT", "options/server?name=github.application",
				"{\"url\":\"http://127.0.0.1:1\",\"clientId\":\"c\",\"clientSecret\":\"s\",\"webhookSecret\":\"k\"}");
		String event = "{\"action\":\"created\",\"installation\":{\"id\":77,\"account\":{\"login\":\"octo\"}}}";
		// The signature is the hex HMAC-SHA1 of the exact body with the prefix "sha1=", so any
		// change to the body breaks it.
		String signature = "sha1=" + new HmacUtils(HmacAlgorithms.HMAC_SHA_1, "k").hmacHex(event);
		// A wrong signature is refused with 400 on the second hook path.
		assertEquals(400, send("POST", "github-hook", null, null, event, "X-GitHub-Event", "installation",
				"X-Hub-Signature", "sha1=0").statusCode());
		// A missing signature is refused with 400 too.
		assertEquals(400, send("POST", "api/github/web-hook", null, null, event, "X-GitHub-Event", "installation")
				.statusCode());
		assertEquals(200, send("POST", "api/github/web-hook", null, null, event, "X-GitHub-Event", "installation",
				"X-Hub-Signature", signature).statusCode());
		// The recorded installations are listed one account login per line.
		assertEquals("octo\n", getAsAdmin("api/debug/github/app-installations/list").body());
	}

	/** A Bitbucket Cloud event counts only with a JWT signed by an installation's secret. */
	@Test
	public void bitbucketCloudWebHook() throws Exception {
		String secret = "0123456789abcdef0123456789abcdef";
		// The installation event registers the client key "ck" together with its shared secret.
		assertEquals(200, send("POST", "api/bitbucket-cloud/app/installed", null, null,
				"{\"clientKey\":\"ck\",\"sharedSecret\":\"" + secret + "\",\"principal\":{\"username\":\"group\"}}").statusCode());
		commit("E.java", "class E {}\n", "Add E", 5000);
		String push = "{\"data\":{\"repository\":{\"full_name\":\"group/shop\"}}}";
		// This token is signed with the secret after every "0" is changed to "1", so it has the
		// same length but does not match; the call is still answered 200.
		assertEquals(200, send("POST", "bitbucket-app/web-hook", null, null, push, "X-Event-Key", "repo:push",
				"Authorization", "JWT " + jwt(secret.replace('0', '1'))).statusCode());
		// The event must not lead to an update, so after a short wait E.java is still unknown.
		Thread.sleep(1500);
		assertEquals("null", getAsAdmin("p/shop/repository-log-last-change/E.java").body());
		// With a token signed by the right secret the push makes the server fetch the new commit.
		assertEquals(200, send("POST", "api/bitbucket-cloud/app/web-hook", null, null, push, "X-Event-Key", "repo:push",
				"Authorization", "JWT " + jwt(secret)).statusCode());
		awaitBody("p/shop/repository-log-last-change/E.java", "Add E");
		// Uninstalling needs a valid token as well: without one it is answered 400.
		assertEquals(400, send("POST", "api/bitbucket-cloud/app/uninstalled", null, null, "{\"clientKey\":\"ck\"}")
				.statusCode());
		assertEquals(200, send("POST", "api/bitbucket-cloud/app/uninstalled", null, null, "{\"clientKey\":\"ck\"}",
				"Authorization", "JWT " + jwt(secret)).statusCode());
	}

	/** Returns a token of the installation "ck" signed with the secret. */
	private static String jwt(String secret) throws Exception {
		// The HS256 token carries the client key as issuer, which is how the installation and its
		// secret are found; the 32-character secret gives the 256 bits MACSigner requires for
		// HS256.
		SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().issuer("ck").build());
		jwt.sign(new MACSigner(secret));
		return jwt.serialize();
	}
}
