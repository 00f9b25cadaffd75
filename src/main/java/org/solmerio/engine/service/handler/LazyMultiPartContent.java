/*
 * Wraps the bytes of one multipart part that were already read into memory; the three accessors
 * are views of the same array and read nothing further.
 */
package org.solmerio.engine.service.handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The content of one part of a multipart request. */
public class LazyMultiPartContent {

	/** The bytes. */
	private final byte[] content;

	/** Constructor. */
	public LazyMultiPartContent(byte[] content) {
		this.content = content;
	}

	/** Returns the content as a stream that supports mark and reset. */
	public InputStream asStream() {
		// Each call gives a new stream that starts at the first byte.
		return new ByteArrayInputStream(content);
	}

	/** Returns the content. */
	public byte[] asByteArray() {
		// The array itself is returned, not a copy, so changes to it show in later calls of all
		// three accessors.
		return content;
	}

	/** Returns the content as UTF-8 text. */
	public String asString() {
		return new String(content, StandardCharsets.UTF_8);
	}
}
