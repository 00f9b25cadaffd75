/*
 * Calls the regex validation endpoint as administrator with one pattern that compiles and one that
 * does not, then checks the status and body of each answer.
 */
package com.melnevo.service.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.service.TestServer;

/** The regex validation answers 204 for a valid regex and the parser's message for an invalid one. */
public class RegExValidationServiceTest {

	/** Valid and invalid expressions. */
	@Test
	public void testValidateRegex() throws Exception {
		assertEquals(204, TestServer.getAsAdmin("api/validate-regex/a.*b").statusCode());
		HttpResponse<String> invalid = TestServer.getAsAdmin("api/validate-regex/a(b");
		// An invalid pattern is not an HTTP error: the status stays 200 and the body carries the
		// parser's message, here about the unclosed parenthesis.
		assertEquals(200, invalid.statusCode());
		assertTrue(invalid.body().contains("Unclosed group"), invalid.body());
	}
}
