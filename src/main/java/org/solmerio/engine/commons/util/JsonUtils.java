/*
 * Converts objects to and from JSON text through one static Jackson ObjectMapper, which also
 * handles Optional and other JDK 8 types and skips unknown properties when reading. Writing
 * failures become the unchecked UncheckedIOException, whereas reading failures become the checked
 * SolmeRioException naming the target type.
 */
package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.solmerio.engine.core.core.SolmeRioException;

/** Serializes objects to and from JSON with one shared mapper. */
public class JsonUtils {

	/** The mapper. Unknown properties are ignored, so stored values survive added fields. */
	private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module())
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** Serializes the object to JSON. */
	public static String serializeToJSON(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Deserializes JSON to an object of the given type. */
	public static <T> T deserializeFromJson(String json, Class<T> type) throws SolmeRioException {
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new SolmeRioException("Invalid JSON for " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Deserializes JSON; missing content or the JSON null is an error too. */
	public static <T> T deserializeFromJsonWithNullCheck(String json, Class<T> type) throws SolmeRioException {
		// Both an empty string and the literal JSON null are turned away: the first by this check,
		// the second because Jackson reads null as a null result, which is caught below.
		if (json == null || json.isEmpty()) {
			throw new SolmeRioException("No JSON given for " + type.getSimpleName() + ".");
		}
		T result = deserializeFromJson(json, type);
		if (result == null) {
			throw new SolmeRioException("No JSON given for " + type.getSimpleName() + ".");
		}
		return result;
	}

	/** Returns the JSON indented for reading; fails if it is no valid JSON. */
	public static String prettyPrintJSON(String json) throws SolmeRioException {
		try {
			// Parses into a tree and writes it back with the default pretty printer, so the input
			// is checked for syntax but not against any type.
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(MAPPER.readTree(json));
		} catch (IOException e) {
			throw new SolmeRioException("Invalid JSON: " + e.getMessage(), e);
		}
	}
}
