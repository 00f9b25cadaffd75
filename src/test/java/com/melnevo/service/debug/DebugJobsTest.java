/*
 * Starts a local HTTP server that answers the Jira project list path with two fixed projects,
 * registers credentials pointing at it and checks the debug job's listing. The server is stopped
 * in finally, so a failed assertion does not leave it running.
 */
package com.melnevo.service.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The debug jobs, through the running server. */
public class DebugJobsTest {

	/** The projects of a Jira server named by credentials are listed; unknown credentials are refused. */
	@Test
	public void testListJiraProjects() throws Exception {
		// Port 0 binds any free port, which is read back through getAddress for the credentials
		// URI.
		HttpServer jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		jira.createContext("/rest/api/2/project", exchange -> {
			byte[] body = "[{\"key\":\"K1\",\"name\":\"One\"},{\"key\":\"K2\",\"name\":\"Two\"}]"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		jira.start();
		try {
			sendAsAdmin("POST", "api/external-credentials", "{\"credentialsName\":\"jira\",\"uri\":\"http://127.0.0.1:"
					+ jira.getAddress().getPort() + "\",\"username\":\"u\",\"password\":\"p\"}");
			// The job's body ends with each project as key(name), joined by commas.
			assertTrue(getAsAdmin("api/debug/accessible-jira-projects/jira").body().endsWith("K1(One),K2(Two)"));
			assertEquals(400, getAsAdmin("api/debug/accessible-jira-projects/none").statusCode());
		} finally {
			jira.stop(0);
		}
	}
}
