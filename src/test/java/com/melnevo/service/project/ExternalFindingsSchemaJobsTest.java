/*
 * Checks the external findings descriptions and groups. A description is created, checked against
 * invalid input, updated, exported as a zip, deleted and imported again from that zip. The export
 * and import use a raw HTTP client with Basic authentication because they carry binary data. The
 * import body is assembled by hand as a multipart form with boundary b. Group tests create,
 * reject, list and delete one group.
 */
package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.getBaseUrl;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.TestServer;

/** External findings descriptions: created, changed, exported, deleted and imported again. */
public class ExternalFindingsSchemaJobsTest {

	/** The descriptions job. */
	private static final String DESCRIPTIONS = "api/external-findings/descriptions";

	/** A description is created, refused when invalid, updated, exported, deleted and imported from the export. */
	@Test
	public void testDescriptionsExportAndImport() throws Exception {
		assertEquals(204, sendAsAdmin("POST", DESCRIPTIONS, "{\"typeId\":\"lint.a\",\"name\":\"A\"}").statusCode());
		// A type id containing a space is rejected as invalid.
		assertTrue(sendAsAdmin("POST", DESCRIPTIONS, "{\"typeId\":\"bad id\",\"name\":\"B\"}").body()
				.startsWith("The provided external finding description is invalid"));
		// The id in the path must equal the typeId in the body, or the update is refused.
		assertEquals("Inconsistent type IDs provided.",
				sendAsAdmin("PUT", DESCRIPTIONS + "/lint.a", "{\"typeId\":\"lint.b\",\"name\":\"B\"}").body());
		assertEquals(204, sendAsAdmin("PUT", DESCRIPTIONS + "/lint.a", "{\"typeId\":\"lint.a\",\"name\":\"A2\"}")
				.statusCode());

		// The admin's name and password are encoded as Basic credentials, because the export and
		// import are sent without the admin helpers.
		String basic = "Basic " + Base64.getEncoder().encodeToString(
				("admin:" + TestServer.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
		HttpClient client = HttpClient.newHttpClient();
		byte[] zip = client.send(HttpRequest.newBuilder(URI.create(getBaseUrl()
				+ "import-export-external-findings-groups-descriptions/")).header("Authorization", basic).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
		// The description is deleted so the later import has to bring it back. The assertion
		// confirms it is gone first.
		assertEquals(204, sendAsAdmin("DELETE", DESCRIPTIONS + "/lint.a", null).statusCode());
		assertFalse(getAsAdmin(DESCRIPTIONS).body().contains("lint.a"));

		// The multipart head names the form field the import reads. The boundary b must match the
		// one given in the Content-Type header below.
		byte[] head = ("--b\r\nContent-Disposition: form-data; name=\"custom-findings-descriptions-file\"; "
				+ "filename=\"f.zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = "\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8);
		// The body is head, the exported zip bytes and the closing boundary, copied back to back.
		byte[] body = new byte[head.length + zip.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(zip, 0, body, head.length, zip.length);
		System.arraycopy(tail, 0, body, head.length + zip.length, tail.length);
		assertEquals("success", client.send(HttpRequest.newBuilder(URI.create(getBaseUrl()
				+ "import-export-external-findings-groups-descriptions/")).header("Authorization", basic)
				.header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofByteArray(body))
				.build(), HttpResponse.BodyHandlers.ofString()).body());
		// The import is expected to restore the last stored name, A2, not the original A.
		assertTrue(getAsAdmin(DESCRIPTIONS).body().contains("{\"typeId\":\"lint.a\",\"name\":\"A2\""));
	}

	/** A group is created, refused with an invalid mapping, listed and deleted. */
	@Test
	public void testGroups() throws Exception {
		String groups = "api/external-findings/groups";
		// The Java literal becomes the JSON string lint\\..* and then the regex lint\..*, which
		// matches type ids starting with lint. and so lint.a.
		assertEquals(204, sendAsAdmin("POST", groups, "{\"groupName\":\"Lint\",\"mapping\":\"lint\\\\..*\"}")
				.statusCode());
		assertEquals("Invalid external analysis group provided: Invalid regex: \"foo(\"",
				sendAsAdmin("POST", groups, "{\"groupName\":\"Bad\",\"mapping\":\"foo(\"}").body());
		assertTrue(getAsAdmin(groups).body().contains("{\"groupName\":\"Lint\""));
		assertEquals(204, sendAsAdmin("DELETE", groups + "/Lint", null).statusCode());
		// A second deletion of the same group finds nothing and gives 404.
		assertEquals(404, sendAsAdmin("DELETE", groups + "/Lint", null).statusCode());
	}
}
