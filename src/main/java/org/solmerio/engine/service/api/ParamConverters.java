/*
 * Lets resource methods take parameters of type Pattern, Color and String[] by handing Jersey a
 * converter built from one read function and one write function. Jersey asks getConverter per
 * parameter type, and a null answer leaves other types to other providers.
 */
package org.solmerio.engine.service.api;

import java.awt.Color;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;

/**
 * Reads request parameters of types that JAX-RS cannot read by itself: a regular expression ({@link Pattern}; one
 * that does not compile is a bad request), a {@link Color} by name or hex value and a list of strings as an array (the comma-separated parts of the value).
 */
public class ParamConverters implements ParamConverterProvider {

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		if (rawType == Pattern.class) {
			// A regex that does not compile becomes a 400 response, not a server error.
			return (ParamConverter<T>) new Converter<>(ParamConverters::compile, Pattern::pattern);
		}
		if (rawType == Color.class) {
			// Writes only the low 24 bits. Blue has getRGB 0xff0000ff, and masking gives 0x0000ff,
			// written as "#0000ff".
			return (ParamConverter<T>) new Converter<>(ParamConverters::readColor,
					color -> String.format("#%06x", color.getRGB() & 0xffffff));
		}
		if (rawType == String[].class) {
			// String.split drops trailing empty parts, so "a,b," reads as ["a","b"], while "a,,b"
			// keeps its empty middle part and "" gives [""].
			return (ParamConverter<T>) new Converter<String[]>(value -> value.split(","),
					value -> String.join(",", value));
		}
		return null;
	}

	/** Compiles the regular expression; one that does not compile is a bad request. */
	private static Pattern compile(String regex) {
		try {
			return Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new BadRequestException("Could not compile the regular expression " + regex + ": "
					+ e.getDescription());
		}
	}

	/** Reads a color given by its name (e.g. "blue") or as hex value (e.g. "#0000ff"); another is a bad request. */
	private static Color readColor(String value) {
		try {
			if (value.startsWith("#")) {
				// Color.decode parses "#0000ff" as hex. A malformed value throws
				// NumberFormatException, which becomes a 400 response.
				return Color.decode(value);
			}
			// Looks up a public static field of Color by its lowercased name, so "Blue" finds
			// Color.blue. A field that is not a Color fails the cast and also becomes a 400
			// response.
			return (Color) Color.class.getField(value.toLowerCase()).get(null);
		} catch (NumberFormatException | ReflectiveOperationException | ClassCastException e) {
			throw new BadRequestException("Unknown color " + value);
		}
	}

	/** A converter from two functions. */
	private static class Converter<T> implements ParamConverter<T> {

		/** Reads a value. */
		private final java.util.function.Function<String, T> reader;

		/** Writes a value. */
		private final java.util.function.Function<T, String> writer;

		/** Constructor. */
		private Converter(java.util.function.Function<String, T> reader, java.util.function.Function<T, String> writer) {
			this.reader = reader;
			this.writer = writer;
		}

		/** {@inheritDoc} */
		@Override
		public T fromString(String value) {
			// A missing parameter stays null and is never passed to the reader.
			return value == null ? null : reader.apply(value);
		}

		/** {@inheritDoc} */
		@Override
		public String toString(T value) {
			return writer.apply(value);
		}
	}
}
