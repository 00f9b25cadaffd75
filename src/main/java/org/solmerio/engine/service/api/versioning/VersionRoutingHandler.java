/*
 * Computes the media types an endpoint produces and consumes when the method itself declares none.
 * Both lookups first take the declaring class's Produces or Consumes annotation, as Jersey would.
 * Otherwise they decide by type: the return type decides what is produced, and the first parameter
 * without a non-body annotation decides what is consumed. Strings, primitives and their boxed
 * forms map to plain text. Everything else maps to JSON, plus URL-encoded and multipart form data
 * when consuming.
 */
package org.solmerio.engine.service.api.versioning;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Knows the media types that the REST API services produce and consume when
 * they do not declare them with {@link Produces} or {@link Consumes}.
 */
public class VersionRoutingHandler {

	/** Media types produced by services returning an object or a list. */
	public static final List<MediaType> DEFAULT_PRODUCED_MEDIA_TYPES = List.of(MediaType.APPLICATION_JSON_TYPE);

	/** Media types produced by services returning a string or a primitive value. */
	public static final List<MediaType> DEFAULT_PRIMITIVE_PRODUCED_MEDIA_TYPES = List.of(MediaType.TEXT_PLAIN_TYPE);

	/**
	 * Media types consumed for a request body that is an object: JSON, or form
	 * data for form parameters and uploads.
	 */
	public static final List<MediaType> DEFAULT_CONSUMED_MEDIA_TYPES = List.of(MediaType.APPLICATION_JSON_TYPE,
			MediaType.APPLICATION_FORM_URLENCODED_TYPE, MediaType.MULTIPART_FORM_DATA_TYPE);

	/** Media types consumed for a request body that is a string or a primitive value. */
	public static final List<MediaType> DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES = List.of(MediaType.TEXT_PLAIN_TYPE);

	/** Annotations that mark a method parameter as something other than the request body. */
	private static final Set<Class<? extends Annotation>> NON_BODY_PARAM_ANNOTATIONS = Set.of(PathParam.class,
			QueryParam.class, HeaderParam.class, CookieParam.class, MatrixParam.class, FormParam.class,
			BeanParam.class, Context.class, FormDataParam.class);

	/** The boxed primitive types. */
	private static final Set<Class<?>> BOXED_TYPES = Set.of(Boolean.class, Character.class, Byte.class, Short.class,
			Integer.class, Long.class, Float.class, Double.class);

	/**
	 * Returns the media types the method produces without a {@link Produces} on
	 * it: those of its class's {@link Produces}, as in Jersey, otherwise plain
	 * text for a string or primitive result and JSON for everything else.
	 */
	public static List<MediaType> getDefaultProducedMediaTypes(Method method) {
		Produces classProduces = method.getDeclaringClass().getAnnotation(Produces.class);
		if (classProduces != null) {
			return toMediaTypes(classProduces.value());
		}
		// void is not counted as primitive in isPrimitive, so a method without a result falls
		// through to JSON.
		if (isPrimitive(method.getReturnType())) {
			return DEFAULT_PRIMITIVE_PRODUCED_MEDIA_TYPES;
		}
		return DEFAULT_PRODUCED_MEDIA_TYPES;
	}

	/**
	 * Returns the media types the method consumes without a {@link Consumes} on
	 * it: those of its class's {@link Consumes}, as in Jersey, otherwise
	 * {@link #DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES} for a string or primitive
	 * request body and {@link #DEFAULT_CONSUMED_MEDIA_TYPES} for everything
	 * else.
	 */
	public static List<MediaType> getDefaultConsumedMediaTypes(Method method) {
		Consumes classConsumes = method.getDeclaringClass().getAnnotation(Consumes.class);
		if (classConsumes != null) {
			return toMediaTypes(classConsumes.value());
		}
		Class<?>[] parameterTypes = method.getParameterTypes();
		Annotation[][] parameterAnnotations = method.getParameterAnnotations();
		// Only the first body parameter decides: a primitive one gives plain text, and any other
		// breaks out to the general list. A method with no body parameter also gets the general
		// list.
		for (int i = 0; i < parameterTypes.length; i++) {
			if (isBodyParam(parameterAnnotations[i])) {
				if (isPrimitive(parameterTypes[i])) {
					return DEFAULT_PRIMITIVE_CONSUMED_MEDIA_TYPES;
				}
				break;
			}
		}
		return DEFAULT_CONSUMED_MEDIA_TYPES;
	}

	/** Returns whether a parameter with the given annotations is the request body. */
	private static boolean isBodyParam(Annotation[] annotations) {
		// A parameter with no annotations at all counts as the body, because none of its
		// annotations can match the set.
		return Arrays.stream(annotations)
				.noneMatch(annotation -> NON_BODY_PARAM_ANNOTATIONS.contains(annotation.annotationType()));
	}

	/** Returns whether the type is a string, a primitive or a boxed primitive. */
	private static boolean isPrimitive(Class<?> type) {
		// Because && binds tighter than ||, void is excluded only from the primitive test. String,
		// int and Integer match, while void and Void do not.
		return type == String.class || type.isPrimitive() && type != void.class || BOXED_TYPES.contains(type);
	}

	/** Parses media type strings; one string may hold several types separated by commas. */
	private static List<MediaType> toMediaTypes(String[] values) {
		// Splitting at commas lets one annotation value list several types, so {"application/json,
		// text/plain"} becomes two entries. MediaType.valueOf throws IllegalArgumentException for
		// an unparsable entry.
		return Arrays.stream(values).flatMap(value -> Arrays.stream(value.split(","))).map(String::trim)
				.map(MediaType::valueOf).toList();
	}
}
