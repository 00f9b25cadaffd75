/*
 * Checks the health check, the health metrics, the prometheus-metrics end-point and the monitoring
 * information over HTTP. Calls to TestServer.get with two null arguments are compared with calls
 * as admin, and the 401 for the metrics shows the difference.
 */
package com.melnevo.service.system.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.TestServer;

/** Health checks, health metrics, Prometheus output and the monitoring preview, over HTTP. */
public class HealthJobsTest {

	/** The licence check fails, as no licence can pass it; unknown checks are refused. */
	@Test
	public void testHealthCheck() throws Exception {
		// One critical check makes the summary CRITICAL with return code 2, and each check then
		// gets a line of its own.
		assertEquals("Status summary: CRITICAL (RC: 2)\nDISK OK - Disk space is ok\nLICENSE CRITICAL - No valid license found!\n",
				TestServer.get("api/health-check", null, null).body());
		// With critical-only set and the disk check passing, only the summary with return code 0
		// remains.
		assertEquals("Status summary: OK (RC: 0)\n", TestServer.get("health-check?check=disk&critical-only=true", null, null).body());
		assertEquals(400, TestServer.get("api/health-check?check=nope", null, null).statusCode());
	}

	/** The metrics report the running server; Prometheus output stays off unless enabled. */
	@Test
	public void testMetrics() throws Exception {
		String metrics = TestServer.getAsAdmin("api/health-metrics?prefix=ts").body();
		// prefix=ts starts every metric name with ts.; (?s) lets .* cross line breaks, and the
		// active-user count must be at least 1, as the admin has just made requests.
		assertTrue(metrics.matches("(?s)ts\\.workers\\.count 2 \\d+\n.*ts\\.users\\.licensed 0 .*ts\\.users\\.active\\.last-day [1-9].*ts\\.version 60000 .*"), metrics);
		// Without credentials the metrics are refused with 401.
		assertEquals(401, TestServer.get("api/health-metrics", null, null).statusCode());
		assertTrue(TestServer.get("prometheus-metrics", null, null).body().startsWith("# Prometheus end-point not enabled"));
		assertTrue(TestServer.getAsAdmin("api/monitoring-info").body().contains("\"users\" : "));
	}
}
