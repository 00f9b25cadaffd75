/*
 * Builds JAX-RS responses for static assets and for file downloads. getResponseForAsset picks a
 * media type from the file extension: first from its own table, then from the JDK's guess based on
 * the name, and finally octet-stream. It then adds a UTF-8 charset to textual types. The download
 * overloads differ only in the kind of content they accept. The String overload encodes the text
 * as UTF-8 and delegates to the byte-array overload, and every overload sets an attachment
 * Content-Disposition.
 */
package org.solmerio.engine.service.api.util;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/** Builds responses that the services return. */
public class ResponseUtils {

	/** Media types of file extensions that the JDK does not know. */
	private static final Map<String, String> MEDIA_TYPES = Map.of("css", "text/css", "js",
			"application/javascript", "json", "application/json", "svg", "image/svg+xml", "woff2", "font/woff2");

	/** Returns the content of a static file, with the media type its name implies. */
	public static Response getResponseForAsset(String fileName, byte[] content) {
		// Takes everything after the last dot, lower-cased, so "Logo.SVG" gives "svg". Without a
		// dot, lastIndexOf is -1 and the whole name becomes the extension.
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		String mediaType = MEDIA_TYPES.get(extension);
		if (mediaType == null) {
			mediaType = URLConnection.guessContentTypeFromName(fileName);
		}
		if (mediaType == null) {
			mediaType = MediaType.APPLICATION_OCTET_STREAM;
		}
		// Textual types get an explicit charset, so "app.js" is served as
		// "application/javascript;charset=UTF-8". Images and other binary types stay unchanged.
		if (mediaType.startsWith("text/") || mediaType.endsWith("javascript") || mediaType.endsWith("json")) {
			mediaType += ";charset=UTF-8";
		}
		return Response.ok(content, mediaType).build();
	}

	/** Returns a response that downloads the text (UTF-8) as a file of the given name. */
	public static Response getFileDownloadResponse(String content, MediaType mediaType, String fileName) {
		return getFileDownloadResponse(content.getBytes(java.nio.charset.StandardCharsets.UTF_8), mediaType, fileName);
	}

	/** Returns a response that hands the content to the client as a file download of the name. */
	public static Response getFileDownloadResponse(byte[] content, MediaType mediaType, String fileName) {
		// Double quotes are removed from the name because one would end the quoted filename
		// parameter early.
		return Response.ok(content, mediaType)
				.header("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"").build();
	}

	/** Returns a response that the browser saves as a file of the given name, with the streamed content. */
	public static Response getFileDownloadResponse(StreamingOutput content, MediaType mediaType, String fileName) {
		return Response.ok(content, mediaType)
				.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"").build();
	}
}
