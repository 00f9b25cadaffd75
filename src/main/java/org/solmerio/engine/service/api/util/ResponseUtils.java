package org.solmerio.engine.service.api.util;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/** Utility methods for building responses. */
public class ResponseUtils {

	/** Returns a response that the browser saves as a file of the given name, with the streamed content. */
	public static Response getFileDownloadResponse(StreamingOutput content, MediaType mediaType, String fileName) {
		return Response.ok(content, mediaType)
				.header("Content-Disposition", "attachment; filename=\"" + fileName + "\"").build();
	}
}
