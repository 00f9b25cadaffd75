/*
 * Exercises directory, SAML and GitHub login through the running test server over HTTP. Each test
 * starts its provider on a free local port from Properties and stores the matching server option
 * with putOption before it calls the endpoints that read that option. It then drives the server as
 * the administrator, or with the session cookie that a login returned. The temporary folder holds
 * the user and LDIF files that each provider reads at start. Each test stops its provider as its
 * last step.
 */
package com.melnevo.service.authenticate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.authenticate.github.GitHubServerStandIn;
import com.melnevo.core.authenticate.ldap.DirectoryServerStandIn;
import com.melnevo.core.authenticate.saml.SamlIdentityProviderStandIn;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.service.ServiceMain;
import org.solmerio.engine.service.TestServer;

/** Group import and synchronization from a directory server, SAML and GitHub login, over HTTP. */
public class ExternalLoginJobsTest {

	/** The HTTP client. */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/** Holds the stand-ins' files. */
	@TempDir
	Path folder;

	/**
	 * Groups come with their members, who log in with their directory password; synchronizing drops
	 * members and groups the server no longer has.
	 */
	@Test
	public void testGroupImportAndSynchronization() throws Exception {
		// This base entry is the parent of both persons and of the group, and it is also the
		// groupSearchBase of the option below.
		String people = "dc=example,dc=org";
		// LDIF entries are separated by a blank line, which person() appends. The group entry
		// lists both persons as member DNs.
		String ldif = "dn: dc=example,dc=org\nobjectClass: domain\ndc: example\n\n" + person("ann", people)
				+ person("ben", people) + "dn: cn=devs,dc=example,dc=org\nobjectClass: groupOfNames\ncn: devs\n"
				+ "member: uid=ann," + people + "\nmember: uid=ben," + people + "\n";
		InMemoryDirectoryServer directory = startDirectory(ldif);
		// The part after the colon, "corp", is the selector, and the queries pass it as
		// server-name. The port is read back from the running directory.
		putOption("auth.ldap:corp", "{\"url\":\"ldap://127.0.0.1:" + directory.getListenPort()
				+ "\",\"groupSearchBase\":\"dc=example,dc=org\"}");
		String query = "?server-name=corp&server-type=ldap&group=";
		// The import answers with the user names of the imported members as a JSON array.
		assertEquals("[\"ann\",\"ben\"]", TestServer.getAsAdmin("import-group" + query + "devs").body());
		assertTrue(TestServer.getAsAdmin("api/users/ben").body().contains("\"groupIds\":[\"devs\"]"));
		// The imported user logs in against the directory with the password that person() derives
		// from its uid, so another person's password is refused.
		assertEquals("success", login("ben", "benpw"));
		assertEquals("Invalid user name or password", login("ben", "annpw"));
		// A group that the directory lacks gives 400, and the message names the server as
		// type:selector.
		HttpResponse<String> missing = TestServer.getAsAdmin("import-group" + query + "ops");
		assertEquals(400, missing.statusCode());
		assertEquals("The group ops does not exist on ldap:corp.", missing.body());

		// After the group is deleted in the directory, synchronizing reports it in its answer. The
		// group is then listed with no user names, and the member with no group ids.
		directory.delete("cn=devs,dc=example,dc=org");
		assertEquals("[\"devs\"]",
				TestServer.getAsAdmin("synchronize-groups?server-name=corp&server-type=ldap").body());
		assertTrue(TestServer.getAsAdmin("user-groups/devs").body().contains("\"userNames\":[]"));
		assertTrue(TestServer.getAsAdmin("api/users/ben").body().contains("\"groupIds\":[]"));
		directory.shutDown(true);
	}

	/** A signed response logs the user in with a session cookie; one changed or meant for another server is refused. */
	@Test
	public void testSamlLogin() throws Exception {
		int port = freePort();
		// The provider reads its users from this file. The login below posts the first two fields
		// as user and password, and the test later expects the last field as the e-mail address.
		Files.writeString(folder.resolve("users"), "sam:sampw:Sam:Smith:sam@example.org\n");
		Properties properties = new Properties();
		properties.setProperty("saml.port", String.valueOf(port));
		properties.setProperty("saml.users", folder.resolve("users").toString());
		properties.setProperty("saml.key-file", folder.resolve("key").toString());
		// The sp-entity-id equals the option's serviceProviderEntityId, so the issued response
		// names this server as its audience and passes SamlConfigurationCache's audience check.
		properties.setProperty("saml.acs-url", TestServer.getBaseUrl() + "auth-saml");
		properties.setProperty("saml.sp-entity-id", "melnevo");
		SamlIdentityProviderStandIn provider = new SamlIdentityProviderStandIn(properties);
		// SamlAuthenticationOption.validate accepts autoCreateUsers only together with a
		// newUserGroup, so both are set here. Otherwise putOption would not get "success".
		putOption("auth.saml:idp", "{\"idpMetadataUrl\":\"http://127.0.0.1:" + port
				+ "/metadata\",\"serviceProviderEntityId\":\"melnevo\",\"autoCreateUsers\":true,"
				+ "\"newUserGroup\":\"Administrators\"}");
		// The provider answers a good login with an HTML form. The regex keeps only the value of
		// its SAMLResponse field.
		String form = post("http://127.0.0.1:" + port + "/sso", "user=sam&password=sampw").body();
		String samlResponse = form.replaceAll("(?s).*name=\"SAMLResponse\" value=\"([^\"]*)\".*", "$1");

		// Base64 contains '+', '/' and '=', so the value is URL-encoded to travel unchanged as a
		// form field.
		HttpResponse<String> login = post(TestServer.getBaseUrl() + "auth-saml", "SAMLResponse="
				+ URLEncoder.encode(samlResponse, StandardCharsets.UTF_8));
		assertEquals(303, login.statusCode());
		// The cookie's name=value pair is the text before the first ';'. Any cookie attributes
		// after it are dropped.
		String cookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
		HttpResponse<String> user = CLIENT.send(HttpRequest.newBuilder(URI.create(TestServer.getBaseUrl()
				+ "api/users/sam")).header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofString());
		// The user did not exist before, so this succeeds only because autoCreateUsers created it.
		// Its e-mail comes from the default mail attribute.
		assertEquals(200, user.statusCode());
		assertTrue(user.body().contains("\"emailAddress\":\"sam@example.org\""));

		// Changes the user name inside the decoded XML and encodes it again. The signed content
		// then differs, so checkSignature refuses it with 401.
		String changed = Base64.getEncoder().encodeToString(new String(Base64.getDecoder().decode(samlResponse),
				StandardCharsets.UTF_8).replace(">sam<", ">admin<").getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> refused = post(TestServer.getBaseUrl() + "auth-saml", "SAMLResponse="
				+ URLEncoder.encode(changed, StandardCharsets.UTF_8));
		assertEquals(401, refused.statusCode());
		assertEquals("The signature of the SAML response is not valid.", refused.body());
		// Storing under the same selector replaces the option. The untouched response now names an
		// audience other than "other" and is refused.
		putOption("auth.saml:idp", "{\"idpMetadataUrl\":\"http://127.0.0.1:" + port
				+ "/metadata\",\"serviceProviderEntityId\":\"other\"}");
		refused = post(TestServer.getBaseUrl() + "auth-saml", "SAMLResponse="
				+ URLEncoder.encode(samlResponse, StandardCharsets.UTF_8));
		assertEquals("The SAML response is meant for another service provider.", refused.body());
		provider.stop();
	}

	/** The code of a GitHub login gives a session once; a code GitHub does not know is refused. */
	@Test
	public void testGitHubLogin() throws Exception {
		// Here the third field is a full name, and the check below expects its last word as
		// lastName.
		int port = freePort();
		Files.writeString(folder.resolve("users"), "gina:ginapw:Gina Gray:gina@example.org\n");
		Properties properties = new Properties();
		properties.setProperty("github.port", String.valueOf(port));
		properties.setProperty("github.users", folder.resolve("users").toString());
		properties.setProperty("github.client-id", "app");
		properties.setProperty("github.client-secret", "secret");
		properties.setProperty("github.redirect-url", TestServer.getBaseUrl() + "api/github/oauth");
		GitHubServerStandIn gitHub = new GitHubServerStandIn(properties);
		putOption("github.application", "{\"url\":\"http://127.0.0.1:" + port
				+ "\",\"clientId\":\"app\",\"clientSecret\":\"secret\",\"createUserOnFirstLogin\":true}");
		// HttpClient does not follow redirects by default. The Location, the callback with the
		// code and the state /x, is therefore kept and can be requested twice.
		String callback = post("http://127.0.0.1:" + port + "/login/oauth/authorize",
				"login=gina&password=ginapw&client_id=app&state=/x").headers().firstValue("Location").get();

		// On first use the server exchanges the code, sets a session cookie and redirects to the
		// path carried as state.
		HttpResponse<String> login = CLIENT.send(HttpRequest.newBuilder(URI.create(callback)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(303, login.statusCode());
		assertTrue(login.headers().firstValue("Location").get().endsWith("/x"));
		String cookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
		HttpResponse<String> user = CLIENT.send(HttpRequest.newBuilder(URI.create(TestServer.getBaseUrl()
				+ "api/users/gina")).header("Cookie", cookie).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(user.body().contains("\"lastName\":\"Gray\""));

		// Reusing the same callback fails the token exchange and gives 401.
		HttpResponse<String> again = CLIENT.send(HttpRequest.newBuilder(URI.create(callback)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(401, again.statusCode());
		assertEquals("Failed to get access token from GitHub", again.body());
		gitHub.stop();
	}

	/** Returns the LDIF entry of a person. */
	private static String person(String uid, String parent) {
		// The password is the uid followed by "pw", and cn and sn both repeat the uid. The
		// trailing blank line closes the entry.
		return "dn: uid=" + uid + "," + parent + "\nobjectClass: inetOrgPerson\nuid: " + uid + "\ncn: " + uid
				+ "\nsn: " + uid + "\nmail: " + uid + "@example.org\nuserPassword: " + uid + "pw\n\n";
	}

	/** Starts the directory stand-in with the entries. */
	private InMemoryDirectoryServer startDirectory(String ldif) throws Exception {
		Files.writeString(folder.resolve("directory.ldif"), ldif);
		Properties properties = new Properties();
		properties.setProperty("ldap.port", String.valueOf(freePort()));
		properties.setProperty("ldap.base-dn", "dc=example,dc=org");
		properties.setProperty("ldap.ldif", folder.resolve("directory.ldif").toString());
		return DirectoryServerStandIn.start(properties);
	}

	/** Stores the server option as the administrator. */
	private static void putOption(String name, String json) throws Exception {
		// The option name, with its optional ":selector", goes into the query, and basic
		// authentication is used as the administrator. Anything but "success" fails the test right
		// here.
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.getBaseUrl() + "options/server?name=" + name))
				.header("Content-Type", "application/json").header("Authorization", "Basic " + Base64.getEncoder()
						.encodeToString((ServiceMain.ADMIN_USERNAME + ":" + TestServer.ADMIN_PASSWORD).getBytes()))
				.PUT(HttpRequest.BodyPublishers.ofString(json)).build();
		assertEquals("success", CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	/** Logs the user in with the password and returns the answer. */
	private static String login(String user, String password) throws Exception {
		// The two nulls leave this request without a user and password, so only the JSON body
		// carries the login.
		return TestServer.send("POST", "login/", null, null,
				"{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}").body();
	}

	/** Posts the form. */
	private static HttpResponse<String> post(String url, String form) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Returns a free port. */
	private static int freePort() throws Exception {
		// Port 0 lets the system pick a port. The socket closes before the return, so the port is
		// only known to be free at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
