/*
 * Creates two password users and a project once, then exercises dashboards and dashboard templates
 * over HTTP as those users. The first user owns the dashboards, while the second is given no role
 * and is used to check refusals, sharing and creation from a template. A dashboard is addressed by
 * its owner and name joined with a slash, URL-encoded as %2F in paths. The lifecycle test deletes
 * one dashboard and imports it again through the multipart upload helper.
 */
package com.melnevo.service.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.send;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.TestServer;

/** Tests the dashboard and dashboard template jobs over HTTP. */
public class DashboardJobsTest {

	/** The users dora and dirk and the project dp1. */
	@BeforeAll
	public static void createUsersAndProject() throws Exception {
		for (String name : new String[] { "dora", "dirk" }) {
			// The password equals the user name, and the tests pass both as basic credentials.
			sendAsAdmin("PUT", "api/users/" + name, "{\"username\":\"" + name + "\",\"emailAddress\":\"\","
					+ "\"authenticator\":\"password\",\"groupIds\":[],\"newPassword\":\"" + name + "\"}");
		}
		sendAsAdmin("POST", "api/analysis-profiles", "{\"name\":\"Java\",\"languages\":[\"JAVA\"]}");
		sendAsAdmin("POST", "api/projects", "{\"id\":\"dp1\",\"name\":\"Shop\",\"analysisProfileName\":\"Java\"}");
	}

	/** Returns the JSON of a dashboard of dora with a widget on the project. */
	private static String dashboard(String name, String project, String shares) {
		// The descriptor is a JSON string nested inside the JSON body, so its quotes are escaped
		// twice, and shares maps user names to access rights.
		return "{\"name\":\"" + name + "\",\"owner\":\"dora\",\"descriptorJSON\":\"{\\\"widgets\\\":[{\\\"Title\\\":"
				+ "\\\"Shop\\\",\\\"project\\\":\\\"" + project + "\\\"}]}\",\"userAccessRights\":" + shares + "}";
	}

	/**
	 * Two dashboards are created, listed, changed, shared, exported and imported again, and one deleted; a user
	 * without access is refused.
	 */
	@Test
	public void testDashboardLifecycle() throws Exception {
		assertEquals(204, send("POST", "api/dashboards", "dora", "dora", dashboard("a", "dp1", "{}")).statusCode());
		// A widget may name a project that does not exist, x here, and the dashboard is still
		// created.
		assertEquals(204, send("POST", "api/dashboards", "dora", "dora", dashboard("b", "x", "{}")).statusCode());
		assertEquals(403, send("POST", "api/dashboards", "dirk", "dirk", dashboard("c", "x", "{}")).statusCode());
		String list = TestServer.get("api/dashboards", "dora", "dora").body();
		assertTrue(list.contains("\"name\":\"a\"") && list.contains("\"name\":\"b\""), list);
		// Filtering by project keeps the dashboard whose widget names dp1.
		assertTrue(TestServer.get("api/dashboards?project=dp1", "dora", "dora").body().contains("\"name\":\"a\""));

		assertEquals(403, TestServer.get("api/dashboards/dora%2Fa", "dirk", "dirk").statusCode());
		assertFalse(TestServer.get("api/dashboards", "dirk", "dirk").body().contains("\"owner\":\"dora\""));
		// Granting READ to the second user lets him open the dashboard, but his delete is still
		// refused.
		send("PUT", "api/dashboards/dora%2Fa", "dora", "dora", dashboard("a", "dp1", "{\"dirk\":\"READ\"}"));
		assertEquals(200, TestServer.get("api/dashboards/dora%2Fa", "dirk", "dirk").statusCode());
		assertEquals(403, send("DELETE", "api/dashboards/dora%2Fa", "dirk", "dirk").statusCode());

		// The export is XML that names the owner, and importing it after deletion restores the
		// dashboard, with the body success.
		String exported = TestServer.get("api/dashboards/dora%2Fb/export", "dora", "dora").body();
		assertTrue(exported.contains("<owner>dora</owner>"), exported);
		assertEquals(204, send("DELETE", "api/dashboards/dora%2Fb", "dora", "dora").statusCode());
		assertEquals(404, TestServer.get("api/dashboards/dora%2Fb", "dora", "dora").statusCode());
		assertEquals("success", importFile("dashboard-export", exported).body());
		assertEquals(200, TestServer.get("api/dashboards/dora%2Fb", "dora", "dora").statusCode());
		// An upload whose XML root is not the expected container is rejected with 400.
		assertEquals(400, importFile("api/dashboards", "<no-container/>").statusCode());
	}

	/** A dashboard made from a template carries the template's widgets on the chosen project. */
	@Test
	public void testDashboardFromTemplate() throws Exception {
		assertEquals(204, send("POST", "api/dashboards/templates", "dora", "dora",
				"{\"name\":\"t\",\"descriptorJSON\":\"{\\\"w\\\":[{\\\"Title\\\":\\\"dp1\\\",\\\"project\\\":\\\"dp1\\\"}]}\"}")
				.statusCode());
		assertEquals(403, send("DELETE", "api/dashboards/templates/dora%2Ft", "dirk", "dirk").statusCode());
		// Creating from a template answers with owner/name of the new dashboard, which belongs to
		// the caller and not to the template's owner.
		assertEquals("dirk/mine", send("POST", "api/dashboards/from-template?template=dora%2Ft&project=dp1"
				+ "&dashboard-name=mine", "dirk", "dirk").body());
		String created = TestServer.get("api/dashboards/dirk%2Fmine", "dirk", "dirk").body();
		assertTrue(created.contains("{\\\"w\\\":[{\\\"Title\\\":\\\"dp1\\\",\\\"project\\\":\\\"dp1\\\"}]}"), created);
		// A second creation under the same name for the same owner is refused with 400.
		assertEquals(400, send("POST", "api/dashboards/from-template?template=dora%2Ft&project=dp1"
				+ "&dashboard-name=mine", "dirk", "dirk").statusCode());
		send("POST", "api/dashboards/templates", "dora", "dora",
				"{\"name\":\"n\",\"descriptorJSON\":\"{\\\"w\\\":[{\\\"Title\\\":\\\"dp1 of Shop\\\","
						+ "\\\"project\\\":\\\"dp1\\\"}]}\"}");
		String template = TestServer.get("api/dashboards/templates/dora%2Fn", "dora", "dora").body();
		// When the template is stored, the project id and project name inside widget titles become
		// the PROJECT and PROJECT_NAME placeholders in angle brackets.
		assertTrue(template.contains("<PROJECT> of <PROJECT_NAME>"), template);
	}

	/** Uploads the file as dora in the multipart field of dashboard descriptors. */
	private static HttpResponse<String> importFile(String path, String content) throws Exception {
		String boundary = "dashboard-boundary";
		// The multipart body is built by hand: one part named dashboardDescriptor, CRLF line ends
		// and a closing boundary followed by two dashes.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"dashboardDescriptor\"; "
				+ "filename=\"d.tsdashboard\"\r\nContent-Type: text/xml\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		// Authenticates as the dashboard owner with basic credentials.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.getBaseUrl() + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("dora:dora".getBytes()))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
