/*
 * Exercises the foundation's HTTP endpoints on the one shared server that TestServer starts:
 * OpenAPI output, service load, system info, instance label and login refusal. Each test sends
 * plain or administrator requests through TestServer and checks status codes or parses bodies with
 * Jackson. Because all test classes talk to the same running process, counts and settings made by
 * other tests are visible here, so the assertions use lower bounds or values no other test
 * changes.
 */
package org.solmerio.engine.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The jobs of the foundation, called over HTTP on the running server. */
public class FoundationJobsTest {

	/** Reads JSON. */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** The OpenAPI document lists the registered endpoints; internal ones only on request. */
	@Test
	public void testOpenApi() throws Exception {
		// includeInternal=true adds the internal endpoints, so both service paths and the Basic
		// security scheme must appear.
		JsonNode internal = MAPPER.readTree(TestServer.get("openapi.json?includeInternal=true", null, null).body());
		assertTrue(internal.get("paths").has("/api/service-load"));
		assertTrue(internal.get("paths").has("/api/system-info"));
		assertEquals("basic", internal.at("/components/securitySchemes/basicAuth/scheme").asText());

		// Without the flag the internal service-load path is left out; path() is used so that a
		// missing "paths" node yields a missing node instead of null.
		JsonNode publicOnly = MAPPER.readTree(TestServer.get("openapi.json", null, null).body());
		assertTrue(!publicOnly.path("paths").has("/api/service-load"));

		// The same document is also served as YAML, where a path key appears as a line ending in a
		// colon.
		HttpResponse<String> yaml = TestServer.get("openapi.yaml?includeInternal=true", null, null);
		assertEquals(200, yaml.statusCode());
		assertTrue(yaml.body().contains("/api/system-info:"));
	}

	/** The service load has five profiles and counts the calls just made; it needs a login. */
	@Test
	public void testServiceLoad() throws Exception {
		// Checked before any login so the refused call is also one of the calls counted below.
		assertEquals(401, TestServer.get("api/service-load", null, null).statusCode());
		for (int i = 0; i < 3; i++) {
			TestServer.get("instance-label", null, null);
		}
		JsonNode profiles = MAPPER.readTree(TestServer.getAsAdmin("api/service-load").body());
		assertEquals(5, profiles.size());
		assertEquals("Last 24 hours", profiles.get(0).get("description").asText());
		// hourMaximum holds one value per hour; only the largest is checked, so the refused call
		// plus the three label calls make at least four, and calls from other tests on the shared
		// server can only raise it.
		int maximum = 0;
		for (JsonNode value : profiles.get(0).get("hourMaximum")) {
			maximum = Math.max(maximum, value.asInt());
		}
		assertTrue(maximum >= 4, "calls counted: " + maximum);
	}

	/** The system info shows this process's sections. */
	@Test
	public void testSystemInfo() throws Exception {
		JsonNode processes = MAPPER.readTree(TestServer.getAsAdmin("api/system-info").body());
		// The process id is reported as text with an "@" suffix, so only the part before it is
		// compared, for example "1234@host" gives "1234".
		assertEquals(ProcessHandle.current().pid() + "", processes.get(0).get("processId").asText().split("@")[0]);
		// The second section (index 1) describes the Java runtime.
		assertEquals("Java", processes.get(0).get("sections").get(1).get("caption").asText());
	}

	/** The instance label is read without login and is empty until set; it is only read. */
	@Test
	public void testInstanceLabel() throws Exception {
		HttpResponse<String> response = TestServer.get("instance-label", null, null);
		assertEquals(200, response.statusCode());
		// Expects no label to be set yet on the shared server; OptionJobsTest sets one, so this
		// holds only if it runs later.
		assertEquals("", response.body());
		// The label path answers reads only, so any other method gets 405 Method Not Allowed.
		assertEquals(405, TestServer.send("POST", "instance-label", null, null).statusCode());
	}

	/** A wrong password or unknown user is refused, also where no login is needed. */
	@Test
	public void testWrongLoginRefused() throws Exception {
		assertEquals(401, TestServer.get("api/system-info", "admin", "wrong").statusCode());
		// Credentials are checked whenever they are sent, so an unknown user is refused even on a
		// path that needs no login.
		assertEquals(401, TestServer.get("instance-label", "nobody", "x").statusCode());
		// A valid login on an unknown path gets 404, so the login is accepted before the path is
		// matched.
		assertEquals(404, TestServer.getAsAdmin("no-such-service").statusCode());
	}
}
