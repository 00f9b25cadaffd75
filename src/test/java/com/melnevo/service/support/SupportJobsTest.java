/*
 * Checks the support-request download and the performance-metric trend through the running test
 * server. testSupportRequest stores a request, downloads it as a ZIP archive, reads every entry
 * into a map from entry name to UTF-8 text and inspects the request text and the CSV; a second
 * download then fails because the stored request was consumed by the first.
 * testPerformanceMetricsTrend only checks one accepted and one refused time span.
 */
package com.melnevo.service.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.service.TestServer.getAsAdmin;
import static org.solmerio.engine.service.TestServer.sendAsAdmin;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.ServiceMain;
import org.solmerio.engine.service.TestServer;

/** The support request and performance jobs, through the running server. */
public class SupportJobsTest {

	/** A stored request is bundled with the server's data; after the download it is gone. */
	@Test
	public void testSupportRequest() throws Exception {
		sendAsAdmin("POST", "api/support-request", "{\"problemDescription\":\"The page hangs\",\"userAgent\":\"curl\"}");
		// The JDK client is used directly because the body is a ZIP archive and must be read as
		// bytes; the Basic header is the admin name and password joined by a colon,
		// Base64-encoded.
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer
				.getBaseUrl() + "api/support-request")).header("Authorization", "Basic " + Base64.getEncoder()
						.encodeToString((ServiceMain.ADMIN_USERNAME + ":" + TestServer.ADMIN_PASSWORD).getBytes(
								StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofByteArray());
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// readAllBytes reads only to the end of the current entry, so each entry's content
				// is stored under its own name.
				entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		String request = entries.get("request.txt");
		assertTrue(request.contains("The page hangs"), request);
		// The test server runs without a licence, so the request records the licence failure.
		assertTrue(request.contains("No valid license found"), request);
		assertTrue(request.contains("### Project state ###") && request.contains("### Job Queue ###"), request);
		assertTrue(entries.get("performance-aggregates.csv").startsWith("Project;State;Trigger"));
		// Once downloaded, the request is gone and a second download is answered with 500.
		assertEquals(500, getAsAdmin("api/support-request").statusCode());
	}

	/** The performance metrics sampled since the start are listed; too many seconds are refused. */
	@Test
	public void testPerformanceMetricsTrend() throws Exception {
		assertTrue(getAsAdmin("performance-metrics-trend?max-seconds=3600").body().contains("usedMemoryMb"));
		// Two billion seconds lies beyond the accepted span and gets 400, while one hour is
		// accepted.
		assertEquals(400, getAsAdmin("performance-metrics-trend?max-seconds=2000000000").statusCode());
	}
}
