package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;
import java.io.UncheckedIOException;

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
	public static <T> T deserializeFromJson(String json, Class<T> type) throws IOException {
		return MAPPER.readValue(json, type);
	}
}
