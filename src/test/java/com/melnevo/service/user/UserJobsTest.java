/*
 * Exercises user administration on the running test server: accounts, groups, logins, access keys,
 * sessions, global, project and basic roles, project usage counts and per-user options. Each test
 * creates its own users through createUser, whose password equals the user name, so a user logs in
 * by passing the name twice. Administrative calls go through sendAsAdmin and getAsAdmin, while
 * checks of what a plain user may do go through send and get with that user's name together with a
 * password, access key or session cookie. testSessionCleanup works on the session index directly
 * and runs the cleanup trigger in the test thread.
 */
package com.melnevo.service.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.TestServer;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.service.external.input.RejectOldUploadsOption;

/** The jobs of users, groups, logins, access keys, roles and role assignments, over HTTP. */
public class UserJobsTest {

	/** Creates the user with the password (its user name) as the administrator. */
	static void createUser(String name) throws Exception {
		// The request is a full user record with password authentication, no groups and the name
		// as the new password; the name in the path and in the body agree.
		HttpResponse<String> response = TestServer.sendAsAdmin("PUT", "api/users/" + name, "{\"username\":\"" + name
				+ "\",\"firstName\":\"F\",\"lastName\":\"L\",\"emailAddress\":\"" + name
				+ "@example.com\",\"aliases\":[],\"authenticator\":\"password\",\"groupIds\":[],\"newPassword\":\"" + name
				+ "\"}");
		// Only 204 passes, and the response body is shown when it does not.
		assertEquals(204, response.statusCode(), response.body());
	}

	/** Users and groups are created, listed, changed and deleted; group membership stays in step. */
	@Test
	public void testUsersAndGroups() throws Exception {
		createUser("ann");
		createUser("ben");
		// A user name containing a space is refused with 400.
		assertEquals(400, TestServer.sendAsAdmin("PUT", "api/users/a%20b",
				"{\"username\":\"a b\",\"authenticator\":\"password\",\"groupIds\":[],\"emailAddress\":\"\"}").statusCode());
		// Putting ann and ben into group team also shows on the users' own records, as ann's
		// groupIds confirm.
		assertEquals(200, TestServer.sendAsAdmin("PUT", "user-groups/team", "{\"name\":\"team\",\"userNames\":[\"ann\",\"ben\"]}")
				.statusCode());
		assertTrue(TestServer.getAsAdmin("api/users/ann").body().contains("\"groupIds\":[\"team\"]"));
		assertTrue(TestServer.getAsAdmin("api/users").body().contains("\"username\":\"ben\""));

		// Deleting ben leaves only ann in team; deleting the group then empties ann's groupIds and
		// makes the group itself answer 404.
		assertEquals(200, TestServer.sendAsAdmin("DELETE", "api/users?user=ben", null).statusCode());
		assertTrue(TestServer.getAsAdmin("user-groups/team").body().contains("[\"ann\"]"));
		assertEquals(200, TestServer.sendAsAdmin("DELETE", "user-groups/team", null).statusCode());
		assertTrue(TestServer.getAsAdmin("api/users/ann").body().contains("\"groupIds\":[]"));
		assertEquals(404, TestServer.getAsAdmin("user-groups/team").statusCode());

		// Changing the admin user and renaming the Administrators group are both refused with 400,
		// and admin keeps its membership.
		assertEquals(400, TestServer.sendAsAdmin("PUT", "api/users/admin", "{\"username\":\"admin\",\"emailAddress\":\"\","
				+ "\"authenticator\":\"password\",\"groupIds\":[]}").statusCode());
		assertEquals(400, TestServer.sendAsAdmin("PUT", "user-groups/Administrators",
				"{\"name\":\"Admins\",\"userNames\":[]}").statusCode());
		assertTrue(TestServer.getAsAdmin("api/users/admin").body().contains("\"groupIds\":[\"Administrators\"]"));
	}

	/** A login gives a session cookie; an access key replaces the password; wrong ones are refused. */
	@Test
	public void testLoginAndAccessKey() throws Exception {
		createUser("cid");
		// The wrong password x is refused with this plain text body.
		assertEquals("Invalid user name or password",
				TestServer.send("POST", "login/", null, null, "{\"username\":\"cid\",\"password\":\"x\"}").body());
		HttpResponse<String> login = TestServer.send("POST", "login/", null, null,
				"{\"username\":\"cid\",\"password\":\"cid\"}");
		assertEquals("success", login.body());
		// Keeps only the name=value part of the cookie, dropping the attributes after the first
		// semicolon, so it can be passed to send as the cookie.
		String cookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
		assertEquals(200, TestServer.send("GET", "api/users/cid", cookie, null, null).statusCode());

		// The key is read back by passing it in place of the password; with it cid may not read
		// admin's key (403).
		String key = TestServer.send("POST", "api/users/cid/access-key", "cid", "cid", null).body();
		assertEquals(key, TestServer.get("api/users/cid/access-key", "cid", key).body());
		assertEquals(403, TestServer.get("api/users/admin/access-key", "cid", key).statusCode());
		// Once the key is deleted, the old key no longer authenticates (401).
		TestServer.send("DELETE", "api/users/cid/access-key", "cid", "cid", null);
		assertEquals(401, TestServer.get("api/users/cid", "cid", key).statusCode());

		// After the password change, the old password cid gets 401.
		assertEquals("success", TestServer.send("PUT", "authentication/", "cid", "cid",
				"{\"username\":\"cid\",\"oldPassword\":\"cid\",\"newPassword\":\"new\"}").body());
		assertEquals(401, TestServer.get("api/users/cid", "cid", "cid").statusCode());
	}

	/** A user switched to the authenticator deny-all is refused with the session and the access key of before. */
	@Test
	public void testBlockedUser() throws Exception {
		createUser("kai");
		// The cookie and the key are taken while kai still uses password authentication; both are
		// expected to be refused after the switch to deny-all.
		String cookie = TestServer.send("POST", "login/", null, null, "{\"username\":\"kai\",\"password\":\"kai\"}")
				.headers().firstValue("Set-Cookie").get().split(";")[0];
		String key = TestServer.send("POST", "api/users/kai/access-key", "kai", "kai", null).body();
		assertEquals(204, TestServer.sendAsAdmin("PUT", "api/users/kai", "{\"username\":\"kai\",\"emailAddress\":\"\","
				+ "\"aliases\":[],\"authenticator\":\"deny-all\",\"groupIds\":[]}").statusCode());
		assertEquals(401, TestServer.send("GET", "api/users/kai", cookie, null, null).statusCode());
		assertEquals(401, TestServer.get("api/users/kai", "kai", key).statusCode());
	}

	/** The hourly cleanup removes a session expired over a day ago: its expiry and its user. */
	@Test
	public void testSessionCleanup() throws Exception {
		createUser("lou");
		String token = TestServer.send("POST", "login/", null, null, "{\"username\":\"lou\",\"password\":\"lou\"}")
				.headers().firstValue("Set-Cookie").get().split("[=;]")[1];
		SessionIndex sessionIndex = TestServer.getIndexLayer().openGlobalIndex(SessionIndex.class);
		// Sets the session's expiry to two days before now (2 × 24 × 3600 × 1000 = 172,800,000
		// ms); the long last factor makes the final product a long.
		sessionIndex.setValue(token, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		// Runs the trigger directly on the index layer instead of waiting for its schedule.
		new OutdatedSessionCleanupTrigger().run(TestServer.getIndexLayer());
		assertNull(sessionIndex.getValue(token));
		// The token's entry in the store SessionIndex.users, keyed by the token's bytes, is
		// removed as well.
		assertNull(sessionIndex.getStorageSystem().openStore("SessionIndex.users").get(StringUtils.stringToBytes(token)));
	}

	/** A global role assigned to a user's group grants its permission until it is removed. */
	@Test
	public void testGlobalRoles() throws Exception {
		createUser("dan");
		// dan belongs to group ops but has no permission yet, so system-info is forbidden.
		TestServer.sendAsAdmin("PUT", "user-groups/ops", "{\"name\":\"ops\",\"userNames\":[\"dan\"]}");
		assertEquals(403, TestServer.get("api/system-info", "dan", "dan").statusCode());
		TestServer.sendAsAdmin("POST", "api/roles/global-roles",
				"{\"name\":\"Monitor\",\"permissions\":[\"VIEW_SYSTEM_STATUS\"]}");
		String change = "{\"added\":[{\"roleName\":\"Monitor\",\"subjectType\":\"GROUP\",\"subjectId\":\"ops\"}],\"removed\":[]}";
		// The permission reaches dan only through his group's assignment.
		assertEquals(204, TestServer.sendAsAdmin("POST", "api/roles/global-role-assignments", change).statusCode());
		assertEquals(200, TestServer.get("api/system-info", "dan", "dan").statusCode());
		assertTrue(TestServer.getAsAdmin("api/roles/global-role-assignments/ops?subject-type=group").body()
				.contains("\"assignedRoles\":[\"Monitor\"]"));

		// Renaming Monitor to Watcher keeps the assignment in force.
		TestServer.sendAsAdmin("PUT", "api/roles/global-roles/Monitor", "{\"name\":\"Watcher\",\"permissions\":[\"VIEW_SYSTEM_STATUS\"]}");
		assertEquals(200, TestServer.get("api/system-info", "dan", "dan").statusCode());
		// Deleting Watcher withdraws the permission; since no role named Monitor exists any more,
		// posting the earlier assignment again gets 400.
		TestServer.sendAsAdmin("DELETE", "api/roles/global-roles/Watcher", null);
		assertEquals(403, TestServer.get("api/system-info", "dan", "dan").statusCode());
		assertEquals(400, TestServer.sendAsAdmin("POST", "api/roles/global-role-assignments", change).statusCode());
		// The built-in role Project Admin is listed among the roles.
		assertTrue(TestServer.getAsAdmin("api/roles").body().contains("\"Project Admin\""));
	}

	/** Project and basic role assignments are stored per instance and show in the lookups. */
	@Test
	public void testProjectAndBasicRoles() throws Exception {
		createUser("eve");
		// The Viewer assignment for eve is stored under project demo and shows both in the
		// project's list and as projectRoles in eve's own lookup.
		TestServer.sendAsAdmin("POST", "api/roles/project-role-assignments/demo",
				"{\"added\":[{\"roleName\":\"Viewer\",\"subjectType\":\"USER\",\"subjectId\":\"eve\"}],\"removed\":[]}");
		assertTrue(TestServer.getAsAdmin("api/roles/project-role-assignments/demo").body()
				.contains("{\"roleName\":\"Viewer\",\"subjectType\":\"USER\",\"subjectId\":\"eve\"}"));
		assertTrue(TestServer.getAsAdmin("api/subject-role-assignments/user/eve").body()
				.contains("\"projectRoles\":{\"demo\":[\"Viewer\"]}"));

		// Group qa is empty and eve has no rights on it, so reading it is forbidden until the
		// basic role VIEWER in scope GROUPS gives her VIEW.
		TestServer.sendAsAdmin("PUT", "user-groups/qa", "{\"name\":\"qa\",\"userNames\":[]}");
		assertEquals(403, TestServer.get("user-groups/qa", "eve", "eve").statusCode());
		TestServer.sendAsAdmin("POST", "api/roles/basic-role-assignments/qa?permission-scope=GROUPS",
				"{\"added\":[{\"roleName\":\"VIEWER\",\"subjectType\":\"USER\",\"subjectId\":\"eve\"}],\"removed\":[]}");
		assertEquals("[\"VIEW\"]", TestServer.get("api/basic-permissions/qa?permission-scope=GROUPS", "eve", "eve").body());
		assertEquals(200, TestServer.get("user-groups/qa", "eve", "eve").statusCode());
	}

	/** Users who read a project count as its unique users, refused ones not; only viewers of the project may ask. */
	@Test
	public void testProjectUserActivity(@TempDir File folder) throws Exception {
		// try-with-resources closes the repository once the single commit is made; the project
		// then reads the folder through the credentials uri.
		try (Git git = Git.init().setInitialBranch("main").setDirectory(folder).call()) {
			Files.writeString(new File(folder, "A.java").toPath(), "class A {}");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("t", "t@t").setCommitter("t", "t@t").call();
		}
		TestServer.sendAsAdmin("POST", "api/external-credentials",
				"{\"credentialsName\":\"activity\",\"uri\":\"" + folder.getAbsolutePath().replace("\\", "/") + "\"}");
		TestServer.sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Activity\",\"languages\":[\"JAVA\"]}");
		// The default branch name main matches the repository's initial branch.
		assertEquals(201, TestServer.sendAsAdmin("POST", "api/projects", "{\"id\":\"act\",\"name\":\"act\","
				+ "\"analysisProfileName\":\"Activity\",\"connectors\":[{\"type\":\"Git\",\"options\":"
				+ "{\"Account\":\"activity\",\"Default branch name\":\"main\"}}]}").statusCode());
		createUser("fay");
		createUser("gus");
		// fay is refused before the assignment; afterwards fay and gus read the configuration as
		// viewers, and these reads feed the count below.
		assertEquals(403, TestServer.get("api/projects/act/configuration", "fay", "fay").statusCode());
		TestServer.sendAsAdmin("POST", "api/roles/project-role-assignments/act", "{\"added\":["
				+ "{\"roleName\":\"Viewer\",\"subjectType\":\"USER\",\"subjectId\":\"fay\"},"
				+ "{\"roleName\":\"Viewer\",\"subjectType\":\"USER\",\"subjectId\":\"gus\"}],\"removed\":[]}");
		assertEquals(200, TestServer.get("api/projects/act/configuration", "fay", "fay").statusCode());
		assertEquals(200, TestServer.get("api/projects/act/configuration", "gus", "gus").statusCode());
		// hil has no role on act, so both of hil's reads are refused and are not counted.
		createUser("hil");
		assertEquals(403, TestServer.get("api/projects/act/configuration", "hil", "hil").statusCode());
		assertEquals(403, TestServer.get("p/act/findings/", "hil", "hil").statusCode());

		long now = System.currentTimeMillis();
		// With baseline now, the two viewers who read the project count as 2.
		assertEquals("2", TestServer.getAsAdmin("api/unique-project-users/aggregated?project-ids=act&baseline=" + now).body());
		TestServer.sendAsAdmin("PUT", "user-groups/tested", "{\"name\":\"tested\",\"userNames\":[\"gus\"]}");
		// Excluding group tested, which holds gus, leaves 1.
		assertEquals("1", TestServer.getAsAdmin("api/unique-project-users/aggregated?project-ids=act&baseline=" + now
				+ "&exclude-group=tested").body());
		// The trend endpoint without a baseline is refused with 400.
		assertEquals(400, TestServer.getAsAdmin("api/unique-project-users/trend?project-ids=act").statusCode());
		// With the baseline one day earlier (86,400,000 ms), the count is 0.
		assertEquals("0", TestServer.getAsAdmin("api/unique-project-users/aggregated?project-ids=act&baseline="
				+ (now - 86_400_000L)).body());
	}

	/**
	 * Each user's options are stored apart and read back; another user may not read them. The first
	 * commit declares no user option, so the test registers one of an existing option class.
	 */
	@Test
	public void testUserOptions() throws Exception {
		// Registers test.max-age with value class RejectOldUploadsOption so user-options can store
		// it; the registry is a shared instance, so the descriptor stays registered for later
		// tests.
		UserOptionRegistry.getInstance().registerOptionDescriptor("test.max-age", "Test option.",
				RejectOldUploadsOption.class, false, false);
		createUser("hal");
		createUser("ivy");
		// The value is sent as the string 7 and read back as the number 7.
		assertEquals("success", TestServer.send("PUT", "user-options/hal?name=test.max-age", "hal", "hal",
				"{\"maxUploadDays\":\"7\"}").body());
		assertEquals("{\"maxUploadDays\":7}", TestServer.get("user-options/hal?name=test.max-age", "hal", "hal").body());
		// ivy has stored nothing and gets the option with null; ivy may not read hal's options
		// (403), and an unknown user gives 404.
		assertEquals("{\"maxUploadDays\":null}", TestServer.get("user-options/ivy?name=test.max-age", "ivy", "ivy").body());
		assertEquals(403, TestServer.get("user-options/hal?name=test.max-age", "ivy", "ivy").statusCode());
		assertEquals(404, TestServer.get("user-options/nobody?name=test.max-age", "hal", "hal").statusCode());
	}
}
