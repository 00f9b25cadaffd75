/*
 * Helpers for handlers that work on raw request data. They build redirect paths under the server's
 * URL prefix, pull named parts out of a multipart body held in memory, and trim form-posted text.
 * All methods are static and share no state.
 */
package org.solmerio.engine.service.handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Part;

import javax.ws.rs.BadRequestException;

import org.eclipse.jetty.http.MultiPartFormInputStream;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Utility methods for HTTP requests. */
public class HttpRequestUtils {

	/**
	 * Returns the location of a redirect to the server-relative URL, below the URL prefix. For
	 * example "/dashboard.html" with prefix "melnevo/" becomes "/melnevo/dashboard.html".
	 */
	public static String getRedirectLocation(String url, String urlPrefix) {
		String prefix = UniformPathUtils.cleanPath(urlPrefix);
		// Only one leading slash is removed, so the result has a single slash between prefix and
		// path; an empty cleaned prefix gives just the root-relative path.
		String location = url.startsWith("/") ? url.substring(1) : url;
		if (prefix.isEmpty()) {
			return "/" + location;
		}
		return "/" + prefix + "/" + location;
	}

	/**
	 * Returns the parts of the multipart/form-data body of the request that carry the parameter name, in order;
	 * none if the body is not multipart.
	 */
	public static List<LazyMultiPartContent> getMultipartDataForParameterName(String parameterName, HttpQuery query) {
		List<LazyMultiPartContent> result = new ArrayList<>();
		String contentType = query.getContentType();
		if (contentType == null || !contentType.startsWith("multipart/form-data")) {
			return result;
		}
		// The whole raw body is parsed from memory, with the temporary directory as the location
		// for part files.
		MultiPartFormInputStream multiPart = new MultiPartFormInputStream(
				new ByteArrayInputStream(query.getRawContent()), contentType,
				new MultipartConfigElement(FileSystemUtils.getTmpDir().getAbsolutePath()), FileSystemUtils.getTmpDir());
		try {
			for (Part part : multiPart.getParts()) {
				if (part.getName().equals(parameterName)) {
					try (InputStream stream = part.getInputStream()) {
						// Each part's bytes are read fully before deleteParts runs, so the results
						// do not depend on the parts' storage once it is cleaned up.
						result.add(new LazyMultiPartContent(stream.readAllBytes()));
					}
				}
			}
			multiPart.deleteParts();
		} catch (IOException e) {
			// A malformed body surfaces as BadRequestException, which JAX-RS answers with status
			// 400.
			throw new BadRequestException("Invalid multipart body: " + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns the body of a form post as text: a form whose only field is the value itself (e.g. "a,b=") ends in
	 * "=", which is dropped, as is surrounding white space.
	 */
	public static String cleanHTTPPostContent(String content) {
		// Trimming comes first, so a trailing blank after the "=" does not hide it; only one "="
		// is dropped, so "a,b==" gives "a,b=".
		String text = content.trim();
		if (text.endsWith("=")) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}
}
