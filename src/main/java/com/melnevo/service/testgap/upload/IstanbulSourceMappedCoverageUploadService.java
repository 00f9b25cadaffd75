/*
 * REST endpoint that accepts Istanbul coverage JSON as multipart form data, together with the
 * program version it belongs to. It implements three hooks of the source-location upload base.
 * parseReport deserializes each body part into one IstanbulJson. getUploadCommit resolves the
 * program version to a commit through the source map version index. doMappingAndCreateImportInfos
 * opens the source map, path lookup and token element indexes and runs
 * IstanbulSourceMappedCoverageParser on every report. Parse failures, missing meta data and
 * missing profiler indexes are reported as BadRequestException.
 */
package com.melnevo.service.testgap.upload;

import com.google.common.collect.Sets;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.IstanbulJson;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Allows uploading Istanbul-based coverage produced by the CQSE JavaScript
 * Profiler, mapping it to the original source lines via uploaded source maps.
 */
@Path("api/projects/{project}/external-analysis/istanbul-test-coverage")
public class IstanbulSourceMappedCoverageUploadService
		extends SourceLocationBasedUploadServiceBase<IstanbulJson, VersionBasedExternalUploadServiceQueryOptions> {

	/**
	 * Uploads the given Istanbul coverage JSON and converts it into
	 * {@link LineCoverageInfo}.
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(
			summary = "Upload Istanbul-based coverage",
			description = "Uploads coverage information from the Istanbul-based TGA profiler. Performs resolution of line numbers based on uploaded source maps.",
			responses = {
					@ApiResponse(responseCode = "400", description = "Unable to parse the uploaded report"),
					@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"),
					@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo."),
					@ApiResponse(responseCode = "400", description = "Uploaded coverage file has no meta data."),
					@ApiResponse(responseCode = "400", description = "Upload failed. Probably the CQSE JavaScript Profiler is not enabled as a Test Coverage tool.")
			},
			tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadIstanbulSourceMappedCoverage(
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam(value = "t") UnresolvedCommitDescriptor commit,

			@Parameter(
					description = "The parameter that contains the program version to which the uploaded coverage belongs.",
					required = true) @QueryParam(value = "version") String version,

			@Parameter(
					description = "A message that describes the external analysis, similar to a commit message.") @DefaultValue("External analysis data upload") @QueryParam(
							value = "message") String message,

			@Parameter(
					description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions.",
					required = true) @QueryParam(value = "partition") String partition,

			@RequestBody(
					content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = IstanbulJson.class)),
					required = true) MultiPart multiPart)
			throws StorageException {

		// Bundles version, message, partition and commit into the options object used by the
		// version-based processing.
		VersionBasedExternalUploadServiceQueryOptions parameters = createParameters(version, message, partition,
				commit);

		// Hands the options and the multipart body to the inherited version-based processing.
		processVersionBased(parameters, multiPart);
	}

	@Override
	protected Set<IstanbulJson> parseReport(BodyPartWrapper bodyPartWrapper) {
		try {
			// Each body part holds one report, so the returned set has exactly one element; a
			// malformed report becomes a 400 instead of a server error.
			IstanbulJson jsonData = IstanbulJsonReportParser.deserializeReportJson(bodyPartWrapper.getBodyPart());
			return Sets.newHashSet(jsonData);
		} catch (ReportParserException e) {
			throw new BadRequestException("Unable to parse the uploaded report", e);
		}
	}

	/**
	 * Opening an index that only exists when the JavaScript profiler is configured turns a
	 * StorageException into a 400 with a configuration hint. Indexes opened directly through
	 * openProjectIndex keep their StorageException.
	 */
	private <T extends IProjectIndex> T openJsProfilerSpecificIndex(Class<T> klass,
			HistoryAccessOption historyAccessOption)
			throws BadRequestException {
		try {
			return openProjectIndex(klass, historyAccessOption);
		} catch (StorageException e) {
			throw new BadRequestException(
					"Upload failed. Probably the CQSE JavaScript Profiler is not enabled as a Test Coverage tool in the analysis configuration for project "
							+ this.getServiceInfo().getProjectId() + ".",
					e);
		}
	}

	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<IstanbulJson> ids) throws StorageException {
		// The source mapping index goes through the profiler-specific helper, while the path
		// lookup and token element indexes are opened plainly.
		JavaScriptSourceMappingIndex mappingIndex = openJsProfilerSpecificIndex(JavaScriptSourceMappingIndex.class,
				historyAccessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);

		// A single parser serves all reports, so its path lookup cache is shared across them;
		// coverage is stamped with the history access option's timestamp.
		IstanbulSourceMappedCoverageParser parser = new IstanbulSourceMappedCoverageParser(mappingIndex,
				tokenElementIndex, pathLookupIndex, historyAccessOption.getTimestamp());
		List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
		// Each report is converted separately, so two reports touching the same uniform path
		// produce two import infos rather than one merged entry.
		for (IstanbulJson id : ids) {
			try {
				infos.addAll(parser.parseReportAndMapToOriginalSourceLines(id));
			} catch (ReportParserException e) {
				throw new BadRequestException(
						"Uploaded coverage file has no meta data. Cannot determine from which program version to use the source maps",
						e);
			}
		}
		return new ExternalAnalysisImportInfos(infos);
	}

	@Override
	protected CommitDescriptor getUploadCommit(VersionBasedExternalUploadServiceQueryOptions parameters)
			throws BadRequestException, StorageException {

		// Uses the profiler-specific helper, so a project without the source map version index
		// gets the same 400 hint as a missing mapping index.
		JavaScriptSourceMapVersionIndex versionIndex = openJsProfilerSpecificIndex(
				JavaScriptSourceMapVersionIndex.class, null);

		// The program version from the query options is resolved to the commit that the uploaded
		// coverage is attached to.
		return ExternalUploadServiceUtils.getCommitDescriptorFromVersionIndex(
				(SerializationBasedValueIndexBase) versionIndex, parameters.getVersion());
	}
}
