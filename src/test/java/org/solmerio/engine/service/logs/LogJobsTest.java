/*
 * Drives the service log and the JavaScript error log through HTTP as the administrator. The
 * service log test first clears the log, then makes a fixed set of calls whose entries are known
 * in advance, so the listing, filtering, counting, downloading and paging checks can use exact
 * values. The JavaScript test reports one error, finds it by text, reads its detail by timestamp
 * and clears the log again.
 */
package org.solmerio.engine.service.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.TestServer;

/** The service and JavaScript error logs, over HTTP. */
public class LogJobsTest {

	/** Failed and changing calls land in the service log, which lists, filters by level and text, counts and downloads them. */
	@Test
	public void testServiceLog() throws Exception {
		// Clearing first makes the counts below exact; the DELETE itself is logged, as INFO with
		// answer 204.
		TestServer.sendAsAdmin("DELETE", "api/logs/service", null);
		// A wrong password is answered 401, logged as a warning.
		TestServer.get("api/logs/service", "admin", "wrong-password");
		// A successful changing call is logged as INFO with answer 200.
		TestServer.sendAsAdmin("PUT", "report-javascript-error", "{\"errorMessage\":\"e\"}");
		// GET is not allowed on this path, so the 405 answer is logged as a warning.
		TestServer.sendAsAdmin("GET", "report-javascript-error", null);

		String all = TestServer.getAsAdmin("api/logs/service").body();
		assertTrue(all.contains("GET /report-javascript-error answered 405"), all);
		assertTrue(all.contains("\"level\":\"INFO\",\"message\":\"PUT /report-javascript-error answered 200\""), all);
		assertTrue(all.contains("GET /api/logs/service answered 401"), all);
		// The warnings list keeps only WARN entries; the upper-case filter still matches the
		// lower-case path, and of the two warnings only the 405 contains that text.
		String warnings = TestServer.getAsAdmin("api/logs/service/warnings?filter=REPORT").body();
		assertTrue(warnings.contains("answered 405") && !warnings.contains("INFO") && !warnings.contains("answered 401"),
				warnings);
		assertEquals("[]", TestServer.getAsAdmin("api/logs/service/errors").body());
		// The administrator's GET requests on the log are not counted, so INFO counts the DELETE
		// and the PUT and WARN counts the 401 and the 405.
		assertTrue(TestServer.getAsAdmin("api/logs/service/frequencies").body()
				.contains("{\"project\":\"\",\"frequencies\":{\"INFO\":2,\"WARN\":2,\"ERROR\":0}}"));
		// newest-first=false puts the oldest entry, the DELETE, first; each entry is a line of
		// timestamp, level and message, followed by an indented user line.
		assertTrue(TestServer.getAsAdmin("api/logs/service/download?newest-first=false").body()
				.matches("(?s)\\S+ INFO DELETE /api/logs/service answered 204\n    User: admin\n.*"));
		// With regex=true a lone "(" is an invalid pattern and is answered 400.
		assertEquals(400, TestServer.getAsAdmin("api/logs/service?filter=(&regex=true").statusCode());
		// No entry has the key 1, so the detail request is answered 404.
		assertEquals(404, TestServer.getAsAdmin("api/logs/service/1").statusCode());
		// max=1 with start=1 returns one entry, counted as the number of pieces between
		// "timestamp" keys minus one.
		assertEquals(1, TestServer.getAsAdmin("api/logs/service?max=1&start=1").body().split("\"timestamp\"").length - 1);
	}

	/** A reported JavaScript error is logged globally when its project is unknown, listed and shown in detail. */
	@Test
	public void testJavaScriptErrorReport() throws Exception {
		// The project named in the report is unknown, so the error is logged globally.
		HttpResponse<String> report = TestServer.sendAsAdmin("PUT", "report-javascript-error",
				"{\"project\":\"unknown\",\"errorMessage\":\"TypeError: x is undefined\",\"url\":\"/a\",\"userAgent\":\"UA\"}");
		assertEquals("success", report.body());
		// A body that is not JSON is answered 400.
		assertEquals(400, TestServer.sendAsAdmin("PUT", "report-javascript-error", "no json").statusCode());

		String list = TestServer.getAsAdmin("api/logs/javascript-errors?filter=TypeError").body();
		assertTrue(list.contains("\"project\":\"unknown\",\"url\":\"/a\",\"user\":\"admin\",\"userAgent\":\"UA\""), list);
		// The first listed entry's numeric timestamp is cut out of the JSON and serves as the key
		// of its detail page.
		String timestamp = list.replaceAll("(?s)^\\[\\{\"timestamp\":(\\d+),.*", "$1");
		assertTrue(TestServer.getAsAdmin("api/logs/javascript-errors/" + timestamp).body()
				.contains("\"events\":[{\"message\":\"TypeError: x is undefined\",\"level\":\"ERROR\""));
		// After clearing, the reported error is no longer listed.
		TestServer.sendAsAdmin("DELETE", "api/logs/javascript-errors", null);
		assertFalse(TestServer.getAsAdmin("api/logs/javascript-errors").body().contains("TypeError"));
	}
}
