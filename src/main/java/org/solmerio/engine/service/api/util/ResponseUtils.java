package org.solmerio.engine.service.api.util;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Builds responses. */
public class ResponseUtils {

	/** Returns a response that hands the content to the client as a file download of the name. */
	public static Response getFileDownloadResponse(byte[] content, MediaType mediaType, String fileName) {
		return Response.ok(content, mediaType)
				.header("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"").build();
	}
}
