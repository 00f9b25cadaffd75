package org.solmerio.engine.service.api.util;

/**
 * One part of the external data of an upload request (an uploaded report file, or one entry of a JSON body), as the
 * session-based upload services hand it to their processing.
 */
public interface IExternalUploadRequestPart {
	// Marker only: each service knows the kind of part it built.
}
