/*
 * Builds service URIs by appending to the server's base URL, which always ends with a slash.
 */
package org.solmerio.engine.service.shared.client;

import java.net.URI;

/** The URIs of the services of another instance of this server. */
public class ServiceClientUris {

	/** Returns the URI of the REST API service at the path (below "api/"). */
	public static URI getGlobal(String path, ServerDetails serverDetails) {
		// The path is appended as it is, so base "x/" with path "projects" gives "x/api/projects".
		return URI.create(serverDetails.getUrl() + "api/" + path);
	}

	/** The URIs of the services on the older service base, reached as "/ID/". */
	public static class Legacy {

		/** Returns the URI of the global service with the id. */
		public static URI getGlobal(String serviceId, ServerDetails serverDetails) {
			// Legacy service URIs end with a slash, so id "s" gives "x/s/".
			return URI.create(serverDetails.getUrl() + serviceId + "/");
		}
	}
}
