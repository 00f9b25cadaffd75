/*
 * Accepts multipart uploads of external analysis reports into an upload session. uploadReport logs
 * the format and path prefix, extracts the report parts and hands them, together with the session
 * id, to the inherited process method. processRequest then takes a history point on the default
 * branch from the session's commit and rejects formats not allowed for upload. It builds a report
 * parser over project indexes at that point to check that the analyses and tools it needs are
 * enabled. Finally it records the reports as one merged import info in the session index.
 */
package com.melnevo.service.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.eclipse.jetty.http.HttpMethod;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * API endpoint to add external reports to the Melnevo project.
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/report")
public class ExternalReportUploadService
		extends SessionBasedExternalAnalysisServiceBase<ExternalReportUploadServiceQueryOptions> {

	/** All external findings are added to this session. */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload external report(s)", description = "Adds external reports to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", //
			tags = {
					"External Analysis" }, responses = {
							@ApiResponse(responseCode = "404", description = "No session with provided id found."),
							@ApiResponse(responseCode = "400", description = "Partition name not provided."),
							@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
							@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
							@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
							@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
							@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
							@ApiResponse(responseCode = "400", description = "Upload format is not supported by Melnevo."),
							@ApiResponse(responseCode = "400", description = "Upload format is not supported for upload."),
							@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"),
							@ApiResponse(responseCode = "400", description = "The required analyses or tools for the external upload of the report are enabled.") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadReport(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
			@BeanParam ExternalReportUploadServiceQueryOptions parameters,
			@RequestBody(required = true) MultiPart multiPart) throws StorageException {
		// The format is dereferenced for logging before any validation, so it must already be set
		// when this runs; the path prefix may be null.
		logManager.logParameter("path-prefix", parameters.getPathPrefix());
		logManager.logParameter("format", parameters.getFormat().getReadableName());

		// Only the report parts of the multipart body are kept and logged, and their content is
		// not parsed here.
		List<BodyPartWrapper> bodyParts = ExternalUploadServiceUtils.extractReports(multiPart);
		logManager.logReports(bodyParts);

		// The parts are copied into a fresh list and passed on with the session id, which may be a
		// real id or auto-create.
		process(HttpMethod.POST, new ArrayList<>(bodyParts), parameters, sessionId);
	}

	/** {@inheritDoc} */
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
								  List<IExternalUploadRequestPart> bodyParts,
								  ExternalReportUploadServiceQueryOptions parameters) throws BadRequestException, StorageException {

		// Every index used for the parser check is read at this history point, which comes from
		// the session's commit on the default branch.
		HistoryAccessOption defaultBranchAccessOption = ExternalUploadServiceUtils
				.getAccessOptionForDefaultBranch(session.getCommit());
		// The format check runs first, so a disallowed format is rejected before any index is
		// opened.
		EReportFormat uploadFormat = checkUploadFormat(parameters.getFormat());
		// The parser built for this check is discarded afterwards; it only gates the upload.
		checkParserPreconditions(parameters, defaultBranchAccessOption);

		// The builder records the path prefix and format once, and every report added below shares
		// them.
		ExternalAnalysisImportInfoReport.Builder builder = new ExternalAnalysisImportInfoReport.Builder(
				parameters.getPathPrefix(), uploadFormat);
		for (IExternalUploadRequestPart part : bodyParts) {
			// The cast relies on each part being a BodyPartWrapper, as uploadReport supplies; any
			// other part type would raise a ClassCastException.
			builder.addReport(((BodyPartWrapper) part).getBodyPart());
		}

		// All reports of this request go in as a single import info, merged with what the session
		// already holds.
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(new ExternalAnalysisImportInfos(builder.build())));
	}

	/**
	 * Returns the format unchanged so the caller can validate and assign it in one step; a format
	 * not allowed for upload becomes a 400 naming the format's readable name.
	 */
	private static EReportFormat checkUploadFormat(EReportFormat uploadFormat) throws BadRequestException {
		if (!uploadFormat.isAllowedForUpload()) {
			throw new BadRequestException("Upload format is not supported for upload: " + uploadFormat.getReadableName());
		}
		return uploadFormat;
	}

	private void checkParserPreconditions(ExternalReportUploadServiceQueryOptions parameters,
										  HistoryAccessOption defaultBranchAccessOption) throws StorageException {
		IReportParser reportParser = getReportParser(parameters, defaultBranchAccessOption);

		// The project configuration is read with a null history option, unlike the parser indexes,
		// which use the default branch point.
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);

		ProjectConfiguration projectConfiguration = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		// Enabled analyses and tools are judged against the project's embedded analysis profile.
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();
		try {
			// A PreconditionFailedException from the parser is turned into a 400 that keeps it as
			// the cause.
			reportParser.checkEnabledAnalysesAndTools(analysisProfile, getServiceInfo().getProjectId());
		} catch (PreconditionFailedException e) {
			throw new BadRequestException(
					"The required analyses or tools for the external upload of the report are not enabled.", e);
		}
	}

	private IReportParser getReportParser(ExternalReportUploadServiceQueryOptions parameters,
										  HistoryAccessOption historyAccessOption) throws BadRequestException, StorageException {
		// The factory picks the parser from the requested format, and init below wires in the
		// indexes before the parser is returned.
		IReportParser reportParser = ReportParserFactory.createParser(parameters.getFormat());

		// The token element index is opened under the "content" name, and like the next three
		// project indexes it is read at the given history point.
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		TypeIndex typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
		// Findings group descriptions come from a global index rather than a project one, opened
		// with a null history option.
		ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex = getGlobalStorageSystem()
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);

		reportParser.init(tokenElementIndex, binaryElementIndex, pathLookupIndex, typeIndex,
				externalFindingsGroupDescriptionIndex);

		// Only parsers that support path prefixes get one, and only when the request supplied a
		// prefix; otherwise the parser keeps whatever prefix it had after init.
		if (reportParser instanceof IPathPrefixedReportParser) {
			String pathPrefix = parameters.getPathPrefix();
			if (pathPrefix != null) {
				((IPathPrefixedReportParser) reportParser).setPathPrefix(Optional.of(pathPrefix));
			}
		}

		return reportParser;
	}

}
