/*
 * Accepts reports from Oracle's PL/SQL Hierarchical Profiler as multipart uploads and turns them
 * into coverage for an upload session. The endpoint extracts and logs the report parts, then hands
 * them to the inherited processing together with the session id and query options. Two overridden
 * hooks do the format-specific work: parseReport reduces one report to a set of
 * "package/procedure" keys, and doMappingAndCreateImportInfos maps a set of such keys to source
 * locations and builds one import info per file. The profiler must be enabled in the project's
 * analysis profile; this is checked at mapping time, not when the upload arrives.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.http.HttpMethod;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Service that accepts coverage files from Oracle PL/SQL Hierarchical Profiler as input
 */
@Path("api/projects/{project}/external-upload/session/{sessionId}/plsql-hprof")
public class HProfCoverageUploadService
		extends SourceLocationBasedUploadServiceBase<String, SessionBasedExternalAnalysisServiceQueryOptions> {

	/**
	 * Cheap prefix test that keeps the regular expression away from lines that cannot be procedure
	 * calls.
	 */
	private static final String PROCEDURE_CALL = "P#C";

	/** Matches a procedure call line and captures the package name and the procedure name. */
	private static final Pattern PROCEDURE_CALL_PATTERN = Pattern.compile("P#C .*\".\"(.*)\"::\\d*.\"(.*)\"#.*");

	@POST
	@Operation(summary = "Upload PL/SQL coverage", description = "Adds coverage information from the PL/SQL Hierarchical Profiler profiler to the session. For " +
			"performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using " +
			"single calls.", tags = "External Analysis", responses = { @ApiResponse(responseCode = "400", description = "Partition name not provided."),
			@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
			@ApiResponse(responseCode = "404", description = "No session with provided id found."),
			@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
			@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
			@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
			@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter"),
			@ApiResponse(responseCode = "400", description = "Upload failed. PL/SQL Hierarchical Profiler analysis is not enabled.") })
	@RequiresProjectPermission(value = EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes("multipart/form-data")
	public void uploadHProfCoverage(
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.")
			@PathParam(value = "sessionId") String sessionId, @BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) MultiPart multiPart)
			throws StorageException {
		// Only the report parts of the multipart body are used.
		List<BodyPartWrapper> bodyParts = ExternalUploadServiceUtils.extractReports(multiPart);
		logManager.logReports(bodyParts);
		// The reports are passed as a new list, with POST as the method and the session id from
		// the path.
		process(HttpMethod.POST, new ArrayList<>(bodyParts), parameters, sessionId);
	}

	/**
	 * Reads the project configuration from the meta index and rejects the upload with HTTP 400
	 * when the PL/SQL Hierarchical Profiler tool is missing from the embedded analysis profile.
	 */
	private void checkIfHProfIsEnabled() throws StorageException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();
		if (!analysisProfile.getTools().contains(EAnalysisTool.PLSQL_HPROF)) {
			throw new BadRequestException("Upload failed. " + EAnalysisTool.PLSQL_HPROF.getName() +
					" analysis is not enabled in the analysis configuration for project: " + getServiceInfo().getProjectId() + ".");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<String> procedures) throws StorageException {
		// The enablement check runs before the mapping index is opened, so a disabled project
		// fails with a clear message instead of an empty mapping.
		checkIfHProfIsEnabled();
		HProfMethodMappingIndex mappingIndex = openProjectIndex(HProfMethodMappingIndex.class, historyAccessOption);

		// The set is copied into a list because the mapping step takes a list.
		return createImportInfos(new ArrayList<>(procedures), mappingIndex, historyAccessOption.getTimestamp());
	}

	@Override
	protected Set<String> parseReport(BodyPartWrapper bodyPartWrapper) {
		// A set, so a procedure called many times in one report adds one key.
		Set<String> procedureKeys = new HashSet<>();
		for (String line : StringUtils.splitLines(bodyPartWrapper.getBodyPart())) {
			if (line.startsWith(PROCEDURE_CALL)) {
				Matcher matcher = PROCEDURE_CALL_PATTERN.matcher(line);
				// Lines that start with the prefix but do not match the full pattern are skipped
				// without notice.
				if (matcher.matches()) {
					String packageName = matcher.group(1);
					String procedure = matcher.group(2);
					// For a line such as P#C PLSQL."HR"."PKG_A"::11."DO_IT"#ab#5 the pattern
					// captures PKG_A and DO_IT, giving the key "PKG_A/DO_IT".
					procedureKeys.add(packageName + "/" + procedure);
				}
			}
		}
		return procedureKeys;
	}

	private static ExternalAnalysisImportInfos createImportInfos(List<String> procedures,
			HProfMethodMappingIndex mappingIndex, long timestamp) throws StorageException {
		// Looks up the mapping entries for the given procedure keys; each entry pairs a key with
		// the source location of the procedure.
		PairList<String, SourceLocation> mappings = mappingIndex.getEntriesStartingWith(procedures);

		// Keys that do not appear among the returned entry keys count as unmapped.
		Set<String> unmappedProcedures = CollectionUtils.differenceSet(procedures, mappings.extractFirstList());
		// Only unmapped keys ending in ".EXT" are reported, sorted and one per line; other
		// unmapped keys are dropped silently.
		String warningMessage = unmappedProcedures.stream().filter(p -> p.endsWith(".EXT")).sorted()
				.collect(Collectors.joining(StringUtils.LINE_SEPARATOR));
		// The warning is logged only when at least one such key exists.
		if (!warningMessage.isEmpty()) {
			LOGGER.warn("Could not map procedures (just procedures ending with \".EXT\"):\n" + warningMessage);
		}
		List<SourceLocation> locations = mappings.extractSecondList();
		// Locations are grouped by file path, so three mapped procedures in two files give two
		// groups.
		Map<String, List<SourceLocation>> groupedLocations = locations.stream()
				.collect(Collectors.groupingBy(SourceLocation::getUniformPath));

		// One import info is built per file, each stamped with the timestamp of the history access
		// option.
		return new ExternalAnalysisImportInfos(
				CollectionUtils.map(groupedLocations.entrySet(), entry -> createImportInfo(timestamp, entry.getKey(), entry.getValue())));
	}

}
