/*
 * Exposes a POST endpoint that turns architecture data, sent by the editor as a form field, into a
 * downloadable XML file. The data is deserialized once up front. A StreamingOutput then writes the
 * XML for that definition, tagged with the project id, when the response body is sent. The file
 * name in the Content-Disposition header is the architecture's name plus the
 * ARCHITECTURE_FILE_FORMAT extension.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureEditorUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Service for downloading the architecture via the editor. */
@Path("api/projects/{project}/architectures/download")
public class ArchitectureEditorDownloadService extends ApiBase {

	/** File extension of the downloaded architecture file. */
	public static final String ARCHITECTURE_FILE_FORMAT = "architecture";

	/**
	 * Downloading architecture from code editor.
	 */
	@POST
	@Operation(summary = "Download architecture", description = "Download the architecture definition as XML.", tags = "Architecture")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response download(
			@Parameter(description = "The architecture data.") @FormParam("architectureData") String architectureData)
			throws SolmeRioException {
		// The data is parsed before the response is built, so invalid data fails with a
		// SolmeRioException instead of a partially streamed file.
		ArchitectureDefinition architecture = ArchitectureEditorUtils.deserializeArchitectureDefinition(architectureData);

		// This lambda runs when the response body is written, after download has returned, and it
		// captures the architecture that was already parsed above.
		StreamingOutput streamingOutput = output -> {
			// The explicit UTF-8 charset keeps the bytes independent of the platform default
			// encoding, matching the XML media type sent to the client.
			PrintWriter writer = new PrintWriter(
					new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8)));
			writer.print(ArchitectureEditorUtils.architectureDefinitionToXML(architecture, info.getProjectId()));
			// Without this flush, text still held in the BufferedWriter would never reach the
			// response stream.
			writer.flush();
		};

		// For example, an architecture named core is offered to the browser as an attachment named
		// core.architecture.
		return Response.ok(streamingOutput, MediaType.APPLICATION_XML)
				.header(HttpHeaders.CONTENT_DISPOSITION,
						"attachment; filename = " + architecture.getName() + "." + ARCHITECTURE_FILE_FORMAT)
				.build();
	}
}
