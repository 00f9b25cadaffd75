/*
 * Compiles a path segment as a java.util.regex pattern and returns null when it compiles or the
 * compiler's error text when it does not. It needs no permission and keeps no state.
 */
package com.melnevo.service.architecture;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/**
 * Service for the validation of RegEx
 */
@Path("api/validate-regex")
public class RegExValidationService {

	/**
	 * Verifies if the given RegEx is valid in Java
	 */
	@GET
	@Path("{regex}")
	@RequiresNoPermission
	@Operation(
			summary = "Validate RegEx",
			description = "Validates the given regex.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Returned when the given regex is an invalid RegEx in Java. The response contains the error message."
					),
					@ApiResponse(
							responseCode = "204",
							description = "Returned when the given regex is a valid RegEx in Java."
					)
			},
			tags = {"Architecture"}
	)
	public String validateRegex(@PathParam("regex") String regex) {
		// The {regex} template takes one path segment only, so a pattern with an unencoded slash
		// never reaches this method.
		try {
			// Compiled with default flags; only the syntax is checked, and the pattern is
			// discarded.
			Pattern.compile(regex);
			// A null return from a resource method makes JAX-RS answer 204 with no body, which is
			// how validity is signalled.
			return null;
		} catch (PatternSyntaxException e) {
			// Returned with 200; the message holds the error description, its index and the
			// pattern with a caret marking the position.
			return e.getMessage();
		}
	}
}
