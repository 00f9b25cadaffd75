package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Provides a way to upload review finding comments that come from a code review. Multiple comments can be uploaded
 * for one or multiple files.
 */
@Path("api/projects/{project}/findings/review-findings")
public class ReviewFindingImportService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/**
	 * Requires only VIEW permission, not EXTERNAL_UPLOADS. The caller cannot choose the partition
	 * or the upload message.
	 */
	@POST
	@Operation(summary = "Create review finding", description = "Creates a code review finding.", tags = "Findings", responses = @ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void createReviewFinding(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) List<ReviewComment> reviewComments) throws StorageException {
		SessionBasedExternalAnalysisServiceQueryOptions parameters = new SessionBasedExternalAnalysisServiceQueryOptions();
		parameters.setCommit(commit);
		// Session metadata is derived from the current user, so each upload is attributed to the
		// reviewer who made it.
		parameters.setUploadMessage("Code Review by " + getServiceInfo().getUser().getFullName());
		// Same partition as ReviewFindingResolutionService, so created findings and their
		// resolutions are stored together.
		parameters.setPartition("code-review-findings");
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(reviewComments);
		// Every call runs in its own one-shot "auto-create" session: create, insert, commit.
		process(HttpMethod.POST, requestParts, parameters,
				"auto-create");
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
			List<IExternalUploadRequestPart> externalData, SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();

		List<ReviewComment> reviewComments = new ArrayList<>();

		// Every part is expected to be a ReviewComment, as built in createReviewFinding; any other
		// type throws ClassCastException.
		for (IExternalUploadRequestPart datum : externalData) {
			reviewComments.add((ReviewComment) datum);
		}

		// Grouped by path so each file gets one findings info holding all of its comments, in
		// upload order.
		ListMap<String, DetachedFinding> reviewFindingsByPath = new ListMap<>();
		for (ReviewComment reviewComment : reviewComments) {
			DetachedFinding reviewFinding = createReviewFinding(reviewComment);
			// The reviewer is always the calling user, even when comments are uploaded on someone
			// else's behalf.
			reviewFinding.setProperty("Reviewer", getServiceInfo().getUser().getFullName());
			reviewFindingsByPath.add(reviewComment.uniformPath, reviewFinding);
		}

		for (String uniformPath : reviewFindingsByPath.getKeys()) {
			// The findings list is copied before it is handed to the import info.
			List<DetachedFinding> findings = new ArrayList<>(reviewFindingsByPath.getCollection(uniformPath));
			infos.addInfo(new ExternalAnalysisImportInfoFindings(uniformPath, findings));
		}

		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(infos));
	}

	/**
	 * The uniform path is used for both path arguments. Both character offsets are -1; only the
	 * comment's start and end lines place the finding.
	 */
	private static DetachedFinding createReviewFinding(ReviewComment reviewComment) {
		return createReviewFinding(reviewComment.message,
				new TextRegionLocation(reviewComment.uniformPath, reviewComment.uniformPath, -1, -1,
						reviewComment.startLine, reviewComment.endLine));
	}

	private static DetachedFinding createReviewFinding(String message, ElementLocation location) {
		// Every review finding gets the same two fixed labels; only the message and the location
		// vary.
		return new DetachedFinding("Review Comment", "Code Review", message, location);
	}

	/**
	 * Represents a single code review comment that should be attached to a current source file at the given line.
	 */
	@ExportToTypeScript
	public static final class ReviewComment implements IExternalUploadRequestPart {

		/** The path to the file in uniform path notation. */
		@JsonProperty("uniformPath")
		private String uniformPath;

		/** The review comment */
		@JsonProperty("message")
		private String message;

		/** The first line to which the review comment belongs. */
		@JsonProperty("startLine")
		private int startLine;

		/** The last line to which the review comment belongs. */
		@JsonProperty("endLine")
		private int endLine;

		/** Empty constructor used for Jackson */
		@JsonCreator
		public ReviewComment() {
			// nothing to do
		}

		/**
		 * @param uniformPath The path to the file in uniform path notation.
		 * @param message     The review comment text.
		 * @param startLine   The first line to which the review comment belongs.
		 * @param endLine     The last line to which the review comment belongs.
		 */
		public ReviewComment(String uniformPath, String message, int startLine, int endLine) {
			this.uniformPath = uniformPath;
			this.message = message;
			this.startLine = startLine;
			this.endLine = endLine;
		}
	}
}
