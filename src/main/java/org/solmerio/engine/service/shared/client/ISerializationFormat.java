/*
 * Functional interface that turns a request body into the HTTP entity which HttpRequest.post
 * attaches when the request is built.
 */
package org.solmerio.engine.service.shared.client;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/** Turns the body of a request into an HTTP entity. */
@FunctionalInterface
public interface ISerializationFormat<T> {

	/** Returns the entity of the body. */
	HttpEntity serialize(T body);

	/** Returns the format that sends the pairs as a URL-encoded form, in UTF-8. */
	static ISerializationFormat<List<NameValuePair>> toUrlEncodedFormData() {
		// Pairs are written as name=value joined by &, percent-encoded in UTF-8, so q with value
		// "a b" gives q=a+b.
		return pairs -> new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
	}
}
