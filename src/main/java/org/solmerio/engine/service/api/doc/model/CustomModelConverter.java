/*
 * Handles upload types in the OpenAPI model chain before the default converters. Multipart bodies
 * get a plain object schema, while body parts, content dispositions and input streams get a binary
 * schema. Every other type, and a call with no Java type, goes to the next converter in the chain.
 */
package org.solmerio.engine.service.api.doc.model;

import java.io.InputStream;
import java.util.Iterator;

import com.fasterxml.jackson.databind.JavaType;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.media.BinarySchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Model converter for the OpenAPI documentation. Describes uploads (multipart
 * bodies, body parts and streams), whose Java fields say nothing about the
 * transferred data, in a simple way, and leaves all other types to the next
 * converters.
 */
public class CustomModelConverter implements ModelConverter {

	/**
	 * Returns an object schema for a multipart body, a binary string schema for
	 * a single part, its content disposition or a stream, and otherwise the
	 * schema of the next converter in the chain.
	 */
	@Override
	public Schema resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> chain) {
		// Without a Java type there is nothing to match, so the call goes straight to the chain.
		if (type.getType() != null) {
			// Resolves generic types to their raw class, e.g. List<String> to List, so the
			// assignability checks below work.
			JavaType javaType = Json.mapper().constructType(type.getType());
			Class<?> rawClass = javaType.getRawClass();
			// This check must come before the BodyPart check, because MultiPart extends BodyPart
			// and would otherwise get a binary schema.
			if (MultiPart.class.isAssignableFrom(rawClass)) {
				return new ObjectSchema();
			}
			if (BodyPart.class.isAssignableFrom(rawClass) || InputStream.class.isAssignableFrom(rawClass)
					|| FormDataContentDisposition.class.isAssignableFrom(rawClass)) {
				return new BinarySchema();
			}
		}
		// Each converter advances the shared iterator. When none is left, null means no schema was
		// found.
		if (chain.hasNext()) {
			return chain.next().resolve(type, context, chain);
		}
		return null;
	}
}
