/*
 * Checks that the documentation is served over HTTP, without logging in. It covers a folder being
 * answered with its index page, root-relative links being rewritten to sit below documentation/,
 * the cache header and the content type of assets. A missing page is expected to give a server
 * error rather than 404.
 */
package com.melnevo.service.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.TestServer;

/** The documentation, over HTTP. */
public class DocumentationJobTest {

	/** A folder is served as its index page, with root-relative links moved below the documentation and caching allowed. */
	@Test
	public void testDocumentation() throws Exception {
		// The trailing slash names a folder, which is answered with its index page.
		HttpResponse<String> index = TestServer.get("documentation/", null, null);
		assertTrue(index.body().contains("href=\"/documentation/assets/style.css\""), index.body());
		assertEquals("max-age=36000", index.headers().firstValue("Cache-Control").get());
		assertTrue(TestServer.get("documentation/assets/style.css", null, null).headers().firstValue("Content-Type")
				.get().startsWith("text/css"));
		// A page that does not exist is expected to give 500, not 404.
		assertEquals(500, TestServer.get("documentation/missing.html", null, null).statusCode());
	}
}
