/*
 * The POST endpoint requires the EXTERNAL_UPLOADS project permission and takes the import infos as
 * JSON. It wraps them in a single InfosPart and hands that list, with the session id and the query
 * options, to the base class's process. processRequest receives the session, its session index and
 * those parts, unpacks the infos and merges them into the session in one call. InfosPart only
 * carries the infos from the endpoint to processRequest.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;

import org.eclipse.jetty.http.HttpMethod;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/** Adds external analysis data, given as import infos, to an upload session. */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/import-infos")
public class ExternalAnalysisImportService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/** Adds the infos to the session; "auto-create" opens a session, adds them and commits it. */
	@POST
	@Operation(summary = "Upload import infos", description = "Adds external analysis data to the session.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "404", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "400", description = "Session has been committed or deleted.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.APPLICATION_JSON)
	public void uploadExternalAnalysisResults(@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) ExternalAnalysisImportInfos importInfos) throws StorageException {
		// Exactly one part is passed, so processRequest merges a list holding one infos object.
		process(HttpMethod.PUT, new ArrayList<>(Collections.singletonList(new InfosPart(importInfos))), parameters,
				sessionId);
	}

	/** {@inheritDoc} */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> requestBodyParts,
			SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		List<ExternalAnalysisImportInfos> infos = new ArrayList<>();
		for (IExternalUploadRequestPart part : requestBodyParts) {
			// Every part must be an InfosPart, as the endpoint builds them; a part of any other
			// type throws ClassCastException here.
			infos.add(((InfosPart) part).infos);
		}
		// All infos are merged in one call, in the order of the parts.
		sessionIndex.insertAndMergeImportInfos(session, infos);
	}

	/** The uploaded infos as a request part. */
	private static class InfosPart implements IExternalUploadRequestPart {

		/** The infos. */
		private final ExternalAnalysisImportInfos infos;

		/** Constructor. */
		InfosPart(ExternalAnalysisImportInfos infos) {
			this.infos = infos;
		}
	}
}
