package org.solmerio.engine.service.core;

import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** The answer of a service on {@link org.solmerio.engine.service.base.SolmeRioServiceBase}. */
public class HttpResult {

	/** The MIME type. */
	private final EMimeType mimeType;

	/** The body. */
	private final byte[] content;

	/** The headers to send, e.g. a cookie. */
	private final PairList<String, String> headers = new PairList<>();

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

	/** Creates a 303 redirect to the URL, which is taken relative to the server's URL prefix. */
	public static HttpResult createRedirect(String url, ISolmeRioServiceInfo info) {
		HttpResult result = new HttpResult(EMimeType.PLAIN, "");
		result.status = 303;
		result.addHeader("Location",
				HttpRequestUtils.getRedirectLocation(url, info.getServerConfiguration().getUrlPrefix()));
		return result;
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

	/** Adds a header to send. */
	public void addHeader(String name, String value) {
		headers.add(name, value);
	}

	/** Returns the headers to send. */
	public PairList<String, String> getHeaders() {
		return headers;
	}
}
