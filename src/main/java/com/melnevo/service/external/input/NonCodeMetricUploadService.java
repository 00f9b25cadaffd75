/*
 * Accepts batches of non-code metric entries for an external-analysis session and turns them into
 * import infos stored in the session index. The endpoint copies the body into generic request
 * parts and passes them, with the session id, to the inherited process method. processRequest, the
 * hook overridden from the base class, does the work in order: it rejects empty input, opens the
 * path, token and binary element indexes at the requested commit, runs GenericNonCodeMetricsParser
 * over the entries, and merges the result into the session. Empty input and parser failures
 * surface as 400 responses through BadRequestException.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.report.generic.GenericNonCodeMetricsParser;
import com.melnevo.index.report.generic.NonCodeMetricsEntry;
import com.melnevo.index.report.parser.ReportParserException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.eclipse.jetty.http.HttpMethod;

@Path("api/projects/{project}/external-analysis/session/{sessionId}/non-code-metrics")
public class NonCodeMetricUploadService extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {
	
	@POST
	@Operation(summary = "Upload non-code metrics", description = "Adds non-code metrics to the session. For performance reasons, it is recommended to batch calls " +
			"to this service, i.e. not commit all files using single calls.", tags = {"External Analysis", "External Metrics"}, responses = {
			@ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "404", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "No content provided."),
			@ApiResponse(responseCode = "400", description = "Invalid content provided."),
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadNonCodeMetrics(@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
                                     @BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
                                     @RequestBody(required = true) List<NonCodeMetricsEntry> externalNonCodeMetrics) throws StorageException {
		// A List<NonCodeMetricsEntry> is not a List<IExternalUploadRequestPart> under Java
		// generics, so the entries are copied into a new list of the interface type the base class
		// expects. The copy compiles because each entry is an IExternalUploadRequestPart.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(externalNonCodeMetrics);
		// sessionId may name an existing session or be auto-create, as the parameter description
		// states; the legacy endpoint always passes auto-create.
		process(HttpMethod.POST, requestParts, parameters, sessionId);
	}
	
	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session,
								  ExternalAnalysisImportSessionIndex sessionIndex, List<IExternalUploadRequestPart> externalData,
								  SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {
		// Checked before any index is opened or anything is inserted, so an empty batch fails fast
		// with a 400 and writes nothing to the session index.
		if (externalData.isEmpty()) {
			throw new BadRequestException("Empty content provided.");
		}
		UnresolvedCommitDescriptor commitString = parameters.getCommit();
		// The current time is passed as the fallback timestamp. The resolved branch and timestamp
		// then fix the history view used for all three indexes below.
		CommitDescriptor commit = parseCommitWithFallbackTimestamp(commitString, System.currentTimeMillis());
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());

		// All three indexes are opened with the same history option, so path lookups, token
		// content and binary elements are read from one point in the history.
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccess);
		TokenElementIndex tokenElementIndex =  openProjectIndex(TokenElementIndex.class, "content", historyAccess);
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyAccess);
		GenericNonCodeMetricsParser parser = new GenericNonCodeMetricsParser();
		// The parser is initialised with the three indexes before parse is called; the last two
		// init arguments are null here.
		parser.init(tokenElementIndex, binaryElementIndex, pathLookupIndex, null, null);
		List<NonCodeMetricsEntry> metrics = new ArrayList<>();

		// Every part is cast back to NonCodeMetricsEntry. The public endpoint only puts such
		// entries into the list, so the casts hold for its requests.
		for (IExternalUploadRequestPart metric : externalData) {
			NonCodeMetricsEntry nonCodeMetricsEntry = (NonCodeMetricsEntry) metric;
			metrics.add(nonCodeMetricsEntry);
		}

		// ReportParserException is wrapped into a BadRequestException whose message is prefixed
		// with "Invalid report:", so the client gets a 400 naming the parse problem; the original
		// exception is kept as the cause.
		try {
			parser.parse(metrics);
		} catch (ReportParserException e) {
			throw new BadRequestException("Invalid report: " + e.getMessage(), e);
		}

		// The parser's result is a single infos object, merged into the session as a one-element
		// list.
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(parser.getInfos()));
	}

}
