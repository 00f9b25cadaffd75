package org.solmerio.engine.service.handler;

import org.solmerio.engine.resource.util.UniformPathUtils;

/** Utility methods for HTTP requests. */
public class HttpRequestUtils {

	/**
	 * Returns the location of a redirect to the server-relative URL, below the URL prefix. For
	 * example "/dashboard.html" with prefix "melnevo/" becomes "/melnevo/dashboard.html".
	 */
	public static String getRedirectLocation(String url, String urlPrefix) {
		String prefix = UniformPathUtils.cleanPath(urlPrefix);
		String location = url.startsWith("/") ? url.substring(1) : url;
		if (prefix.isEmpty()) {
			return "/" + location;
		}
		return "/" + prefix + "/" + location;
	}
}
