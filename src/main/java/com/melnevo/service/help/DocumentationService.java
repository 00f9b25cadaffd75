/*
 * Serves static documentation files bundled under /META-INF/documentation/ on the classpath,
 * without login and with a ten-hour cache header. A request path containing a parent-directory
 * segment is rejected, and a path ending in a slash resolves to index.html. The content of html,
 * css, js and manifest.json files is rewritten so that root-absolute links point at the
 * documentation's real mount location. That location comes from the configured base URL or,
 * failing that, from the server's URL prefix.
 */
package com.melnevo.service.help;

import com.melnevo.core.options.BaseUrlOption;

import io.swagger.v3.oas.annotations.Operation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service serving Melnevo's support documentation content from within an application server.
 */
@ServiceType(EServiceType.WEB_UI)
@Path("documentation")
public class DocumentationService extends ApiBase {

	private static final String DOCUMENTATION_DIRECTORY = "documentation";

	/**
	 * Ten hours, used as the cache max-age of every documentation response.
	 */
	private static final int DOCUMENTATION_CACHE_SECONDS = 36000;

	/** Pattern to identify relative links */
	private static final Pattern HREF_OR_SRC = Pattern.compile("( (href|src)=[\"'])/");

	private static final String META_INF_DOCUMENTATION = "/META-INF/" + DOCUMENTATION_DIRECTORY + "/";

	@Operation(summary = "Browse the Melnevo documentation")
	@GET
	@RequiresNoLogin
	@Path("{path: .*}")
	@Cache(maxAge = DOCUMENTATION_CACHE_SECONDS)
	public Response getDocsContent(@PathParam("path") String path) throws StorageException, MalformedURLException {
		// Only resources below the documentation folder may be served.
		if (("/" + path + "/").replace('\\', '/').contains("/../")) {
			// Wrapping the path in slashes and turning backslashes into slashes catches '..' at
			// the start, end or middle; for example '../x' becomes '/../x/'. Such paths are
			// answered as not found.
			throw new NotFoundException();
		}
		String lastPart = StringUtils.getLastPart(path, '/');
		// An empty last part means the path is empty or ends in '/', so 'guide/' becomes
		// 'guide/index.html' and '' becomes 'index.html'.
		if ("".equals(lastPart)) {
			path += "index.html";
		}

		// A file that is missing under the documentation folder is reported as a server error, not
		// as not found.
		Resource resource = Resource.asOptional(getClass(), META_INF_DOCUMENTATION + path).orElseThrow(
				() -> new InternalServerErrorException("Could not find documentation at expected location!"));

		return ResponseUtils.getResponseForAsset(resource.getName(), patchResource(resource));
	}

	private byte[] patchResource(Resource resource) throws StorageException, MalformedURLException {
		// Images and every other type not listed in needsToBePatched are served byte for byte.
		if (!needsToBePatched(resource)) {
			return resource.getAsByteArray();
		}

		String content = resource.getContentAsRawString();
		String location = getLocationPrefix();
		// For html, the leading slash of any href or src value that follows a space is replaced by
		// the prefix. With prefix '/app/documentation/', ' src="/img.png' becomes '
		// src="/app/documentation/img.png'. quoteReplacement keeps the prefix literal inside the
		// replacement.
		if (resource.hasExtension("html")) {
			// html files require relative links to be prefixed
			content = HREF_OR_SRC.matcher(content).replaceAll("$1" + Matcher.quoteReplacement(location));
		} else if (resource.hasExtension("css")) {
			// we replace asset locations in CSS files
			content = content.replaceAll("(url\\()/(?=assets)", "$1" + location);
		} else if (resource.hasExtension("js")) {
			// Service workers and the base path require some ugly replacements.
			content = content.replace("\"/service-worker.js\"", "\"" + location + "service-worker.js\"");
			// Rewrites minified assignments of a single lowercase property to '/'. For example,
			// '.p="/"' becomes '.p="/app/documentation/"'.
			content = content.replaceAll("\\.([a-z])=\"/\"", ".$1=\"" + location + "\"");
			content = content.replace("base:\"/\"", "base:\"" + location + "\"");
		} else if (resource.getName().equals("manifest.json")) {
			// manifest.json is matched by exact file name, and only src values written with
			// exactly the spacing '"src": "/' are rewritten.
			content = content.replace("\"src\": \"/", "\"src\": \"" + location);
		}
		return StringUtils.stringToBytes(content);
	}

	private String getLocationPrefix() throws StorageException, MalformedURLException {
		String location;
		// With a base URL configured, only its path part is used, so a base path of '/app/' yields
		// '/app/documentation/'. Otherwise the redirect location built from the server's URL
		// prefix gets a trailing slash.
		if (BaseUrlOption.getBaseUrl(getGlobalStorageSystem()) != null) {
			URL baseUrl = new URL(BaseUrlOption.getBaseUrl(getGlobalStorageSystem()));
			location = baseUrl.getPath() + DOCUMENTATION_DIRECTORY + "/";
		} else {
			String urlPrefix = getServiceInfo().getServerConfiguration().getUrlPrefix();
			String redirectLocation = HttpRequestUtils.getRedirectLocation(DOCUMENTATION_DIRECTORY, urlPrefix);
			location = redirectLocation + "/";
		}
		return location;
	}

	private static boolean needsToBePatched(Resource resource) {
		// Matches exactly the four cases that patchResource rewrites.
		return resource.hasExtension("html", "css", "js") || resource.getName().equals("manifest.json");
	}
}
