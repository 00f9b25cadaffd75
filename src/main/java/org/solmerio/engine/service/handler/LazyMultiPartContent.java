package org.solmerio.engine.service.handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The content of one part of a multipart request. */
public class LazyMultiPartContent {

	/** The bytes. */
	private final byte[] content;

	/** Constructor. */
	public LazyMultiPartContent(byte[] content) {
		this.content = content;
	}

	/** Returns the content as a stream. */
	public InputStream asStream() {
		return new ByteArrayInputStream(content);
	}
}
