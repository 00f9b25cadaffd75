/*
 * Puts itself in front of a Jetty handler only when the dev server property is set and not empty.
 * It fetches GET requests for front-end files under the prefix from the dev server and passes
 * every other request to the wrapped handler unchanged. Only the status, content type and body of
 * the dev server's answer are copied into the response.
 */
package org.solmerio.engine.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 * For front-end development: passes requests for front-end files (GET requests for a path with
 * a file extension that is not below api/) on to a webpack dev server, and all others to the
 * wrapped handler. Only in use when the system property {@value #DEV_SERVER_PROPERTY} gives the
 * dev server's URL.
 */
public class WebpackDevServerProxyHandler extends HandlerWrapper {

	/** The system property that gives the dev server's URL, e.g. http://localhost:3000. */
	public static final String DEV_SERVER_PROPERTY = "webpack.dev-server";

	/** The dev server's URL, without trailing slash. */
	private final String devServerUrl;

	/** The context path of the wrapped handler. */
	private final String prefix;

	/** Constructor. */
	private WebpackDevServerProxyHandler(Handler handler, String devServerUrl, String prefix) {
		this.devServerUrl = devServerUrl.replaceAll("/+$", "");
		// Normalizes the prefix to end in a slash, e.g. "/app" becomes "/app/", so
		// substring(prefix.length()) yields a path without a leading slash.
		this.prefix = prefix.endsWith("/") ? prefix : prefix + "/";
		setHandler(handler);
	}

	/** Wraps the handler in a proxy if a dev server is configured, else returns it as it is. */
	public static Handler wrapInProxyIfNeeded(Handler handler, String prefix) {
		String devServerUrl = System.getProperty(DEV_SERVER_PROPERTY);
		if (devServerUrl == null || devServerUrl.isEmpty()) {
			return handler;
		}
		return new WebpackDevServerProxyHandler(handler, devServerUrl, prefix);
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, javax.servlet.ServletException {
		// Anything other than a GET, such as a POST to a path ending in ".js", goes to the wrapped
		// handler.
		if (!"GET".equals(request.getMethod()) || !isFrontEndFile(target)) {
			super.handle(target, baseRequest, request, response);
			return;
		}
		// isFrontEndFile has already checked that target starts with prefix, so this cut is valid.
		String path = target.substring(prefix.length());
		String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
		HttpURLConnection connection = (HttpURLConnection) new URL(devServerUrl + "/" + path + query).openConnection();
		int status = connection.getResponseCode();
		response.setStatus(status);
		if (connection.getContentType() != null) {
			response.setContentType(connection.getContentType());
		}
		// For a status of 400 or above the body is in the error stream, which can be null, hence
		// the check below.
		try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			if (input != null) {
				input.transferTo(response.getOutputStream());
			}
		}
		// Marks the request handled so Jetty does not pass it on to other handlers.
		baseRequest.setHandled(true);
	}

	/** Returns whether the path asks for a front-end file. */
	private boolean isFrontEndFile(String target) {
		if (!target.startsWith(prefix)) {
			return false;
		}
		String path = target.substring(prefix.length());
		// Takes the part after the last slash. With no slash, lastIndexOf gives -1 and the whole
		// path is used.
		String lastSegment = path.substring(path.lastIndexOf('/') + 1);
		// "js/main.js" is a front-end file. "api/x.json", "openapi.json" and "projects" (no dot)
		// are not.
		return !path.startsWith("api/") && lastSegment.contains(".") && !lastSegment.startsWith("openapi.");
	}
}
