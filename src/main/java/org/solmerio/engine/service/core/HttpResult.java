/*
 * Builds a service response from a MIME type, a body held as bytes and ordered headers, with
 * status 200 unless a redirect sets 303. convertToResponse turns the whole result into a JAX-RS
 * Response. Text bodies are converted to bytes by StringUtils. Headers are kept by name, so adding
 * a header twice keeps the later value at the first one's position.
 */
package org.solmerio.engine.service.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** The answer of a service on {@link org.solmerio.engine.service.base.SolmeRioServiceBase}. */
public class HttpResult {

	/** The MIME type. */
	private final EMimeType mimeType;

	/** The body. */
	private final byte[] content;

	/** The response headers. */
	private final Map<String, String> headers = new LinkedHashMap<>();

	/** The HTTP status code. */
	private int status = 200;

	/** Constructor for a text body. */
	public HttpResult(EMimeType mimeType, String content) {
		this(mimeType, StringUtils.stringToBytes(content));
	}

	/** Constructor. */
	public HttpResult(EMimeType mimeType, byte[] content) {
		this.mimeType = mimeType;
		this.content = content;
	}

	/** Constructor for a text body with response headers. */
	@SafeVarargs
	public HttpResult(EMimeType mimeType, String content, Pair<String, String>... headers) {
		this(mimeType, false, StringUtils.stringToBytes(content), headers);
	}

	/** Constructor with response headers; with noCache the client is told not to cache the body. */
	@SafeVarargs
	public HttpResult(EMimeType mimeType, boolean noCache, byte[] content, Pair<String, String>... headers) {
		this(mimeType, content);
		// The no-cache header goes in before the given headers, so a given Cache-Control header
		// replaces it.
		if (noCache) {
			addHeader(new Pair<>("Cache-Control", "no-cache"));
		}
		for (Pair<String, String> header : headers) {
			addHeader(header);
		}
	}

	/** Creates a 303 redirect to the URL, which is taken relative to the server's URL prefix. */
	public static HttpResult createRedirect(String url, ISolmeRioServiceInfo info) {
		// The URL is first turned into a location using the configured URL prefix, then answered
		// as a 303, as createRedirect(String) does.
		return createRedirect(HttpRequestUtils.getRedirectLocation(url, info.getServerConfiguration().getUrlPrefix()));
	}

	/** Returns the result as a JAX-RS response: status, content, content type and headers. */
	public javax.ws.rs.core.Response convertToResponse() {
		javax.ws.rs.core.Response.ResponseBuilder response = javax.ws.rs.core.Response.status(status).entity(content)
				.type(mimeType.getType());
		// Each header is added with ResponseBuilder.header after the status, body and content type
		// are set.
		headers.forEach(response::header);
		return response.build();
	}

	/** Returns the HTTP status code. */
	public int getStatus() {
		return status;
	}

	/** Returns the MIME type. */
	public EMimeType getMimeType() {
		return mimeType;
	}

	/** Returns the body. */
	public byte[] getContent() {
		return content;
	}

	/** Adds the response header. */
	public HttpResult addHeader(Pair<String, String> header) {
		headers.put(header.getFirst(), header.getSecond());
		return this;
	}

	/** Returns the response headers. */
	public Map<String, String> getHeaders() {
		// Returns the map itself, not a copy, so changes to it change the result.
		return headers;
	}

	/** Creates a result that redirects (303) to the address, relative to the server. */
	public static HttpResult createRedirect(String location) {
		HttpResult result = new HttpResult(EMimeType.PLAIN, "");
		// The status field is set directly because there is no setter; the body is empty plain
		// text.
		result.status = 303;
		return result.addHeader(new Pair<>("Location", location));
	}

	/** Returns the header that makes the body a download. */
	public static Pair<String, String> getFileDownloadHeader() {
		return new Pair<>("Content-Disposition", "attachment");
	}

	/** Returns the header that makes the body a download named by the file name and extension. */
	public static Pair<String, String> getFileDownloadHeader(String fileName, String extension) {
		// For ("report", "csv") this gives attachment; filename="report.csv".
		return new Pair<>("Content-Disposition", "attachment; filename=\"" + fileName + "." + extension + "\"");
	}
}
