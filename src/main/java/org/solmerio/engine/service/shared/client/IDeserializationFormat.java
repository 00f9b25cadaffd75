/*
 * Functional interface that turns an answer body into an object. The factories cover JSON and
 * XStream XML, and HttpRequest.with calls deserialize only after a status below 300.
 */
package org.solmerio.engine.service.shared.client;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/** Reads the body of an answer as an object. */
@FunctionalInterface
public interface IDeserializationFormat<T> {

	/** Reads the body. */
	T deserialize(String body) throws SolmeRioException;

	/** Returns the format that reads JSON as the type; a string is the plain body, as the services write it. */
	static <T> IDeserializationFormat<T> fromJson(Class<T> type) {
		// For String the body is returned unchanged rather than parsed as a JSON string, so the
		// body abc yields "abc" without quotes.
		return body -> type == String.class ? type.cast(body) : JsonUtils.deserializeFromJson(body, type);
	}

	/** Returns the format that reads XML (as written by XStream) as the type. */
	static <T> IDeserializationFormat<T> fromXml(Class<T> type) {
		return body -> {
			// A new XStream is built for each body, so no configuration is shared between calls.
			XStream xstream = new XStream();
			// Only the target class is permitted, so XML naming other types fails while being read
			// and is reported below as invalid.
			xstream.allowTypes(new Class<?>[] { type });
			try {
				return type.cast(xstream.fromXML(body));
			} catch (XStreamException | ClassCastException e) {
				// A parse failure and a body holding a different type both become a
				// SolmeRioException that names the expected type.
				throw new SolmeRioException("Invalid XML for " + type.getSimpleName() + ": " + e.getMessage(), e);
			}
		};
	}
}
