/*
 * REST endpoints under a project path that store and return JavaScript source maps, keyed by
 * application version and generated file name. Both endpoints resolve the commit descriptor and
 * open the source mapping index. They reject the request with 400 when the project has no such
 * index. An upload then records the version's timestamp and handles each multipart part named by
 * the upload parameter in turn: it parses the JSON, decodes the mappings, warns about overwrites,
 * warns about mapped lines past the end of known files, and finally stores the map. Reading only
 * looks up the stored map for the given version and file.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMapVersionIndex;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;

import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.Base64DecodedSegment;
import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.cqse.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Service responsible for receiving javascript map files from the CQSE JavaScript Profiler and storing them to a
 * {@link JavaScriptSourceMappingIndex}
 */
@Path("api/projects/{project}/javascript-source-maps")
public class JavaScriptSourceMapUploadService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Query parameter names shared by the endpoint annotations below, so the GET and POST
	 * endpoints accept the same names.
	 */
	public static final String VERSION_PARAMETER_NAME = "version";
	/**
	 * Name of the multipart parts that hold source maps; parts under other names are not read as
	 * maps.
	 */
	public static final String UPLOADED_SOURCE_MAP_PARAMETER = "file";
	public static final String GENERATED_FILE_PARAMETER = "generatedFile";

	/**
	 * Load a {@link JavaScriptSourceMap} from a previously uploaded file identified by the parameters as a
	 * {@link JavaScriptSourceMap} model.
	 *
	 * @param commit                 The commit for which to retrieve the source map
	 * @param version                The application version for which to retrieve the source map
	 * @param generatedFileName      The name of the compiled file for which to retrieve the source map
	 * @return The parsed source map. If no source map was found, returns null
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Get source map", description = "Retrieves the javascript source map stored for an application version and generated file.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "No upload for given commit, the CQSE JavaScript Profiler is probably not enabled as a Test Coverage tool.")
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public JavaScriptSourceMap getSourceMap(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true)
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The application version to which the uploaded mappings belong", required = true)
			@QueryParam(VERSION_PARAMETER_NAME) String version,
			@Parameter(description = "The name of the generated source file whose mappings should be returned", required = true)
			@QueryParam(GENERATED_FILE_PARAMETER) String generatedFileName)
			throws StorageException {

		// Turns the timestamp, optionally prefixed by a branch and a colon, into a concrete branch
		// commit used for index access.
		CommitDescriptor branchCommit = resolve(commit);
		JavaScriptSourceMappingIndex sourceMapIndex = openSourceMapIndex(branchCommit);
		return sourceMapIndex.getSourceMap(version, generatedFileName);
	}

	/**
	 * Store a JavaScriptSourceMap, the data will be extracted from the transferred {@link MultiPart}
	 *
	 * @param commit                  Commit timestamp on which the upload takes place
	 * @param appVersion              Application version to which the uploaded mappings belong
	 * @param multiPart               Contains the source map files to be stored in arbitrary many parts
	 */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload source map", description = "Uploads javascript source maps for an application version.", tags = "External Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "No upload for given commit, the CQSE JavaScript Profiler is probably not enabled as a Test Coverage tool."),
			@ApiResponse(responseCode = "400", description = "Deserialization of the uploaded source map(s) failed.")
	})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadSourceMaps(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true)
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The application version to which the uploaded mappings belong", required = true)
			@QueryParam(VERSION_PARAMETER_NAME) String appVersion,
			@RequestBody(description = "Source mapping files to be stored", required = true,
					content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = JavaScriptSourceMap.class))) MultiPart multiPart
	)
			throws BadRequestException, StorageException {

		// The index is opened before the body is read, so a project without the index gets 400
		// before any part is parsed.
		CommitDescriptor branchCommit = resolve(commit);
		JavaScriptSourceMappingIndex sourceMapIndex = openSourceMapIndex(branchCommit);

		List<BodyPartWrapper> sourceMaps;
		try {
			sourceMaps = extractBodyParts(multiPart, UPLOADED_SOURCE_MAP_PARAMETER);
		} catch (IOException e) {
			// A failure to read the body is a server error (500), unlike malformed JSON, which
			// becomes a 400 in deserializeSourceMap.
			throw new InternalServerErrorException("Error reading request body.", e);
		}

		// The version timestamp is written before any part is parsed. A part that fails later
		// still leaves this timestamp, and any earlier parts already stored, in place.
		saveApplicationVersionTimestamp(appVersion, branchCommit);

		for (BodyPartWrapper sourceMapWrapper : sourceMaps) {
			JavaScriptSourceMap map = deserializeSourceMap(sourceMapWrapper.getBodyPart());
			// The key is the map's own file field, not a request parameter. Two parts in one
			// upload with the same file therefore overwrite each other, and the second one logs
			// the overwrite warning.
			checkSourceMapOverwriting(sourceMapIndex, appVersion, map.getFile());

			// This check only logs warnings, so a map with out-of-range lines is still stored on
			// the next line.
			checkForInvalidLines(map, branchCommit);

			sourceMapIndex.putMapping(appVersion, map.getFile(), map);

		}
	}

	/**
	 * Opens the mapping index for reading and writing at the resolved branch and timestamp. It
	 * throws BadRequestException when the project's storage system does not hold this index type.
	 */
	private JavaScriptSourceMappingIndex openSourceMapIndex(CommitDescriptor branchCommit) throws StorageException {
		String projectId = getServiceInfo().getProjectId();
		if (!getProjectStorageSystem().hasIndex(JavaScriptSourceMappingIndex.class)) {
			throw new BadRequestException(
					"Error processing JavaScript source maps. CQSE JavaScript Profiler not enabled as tool in analysis profile for project " + projectId);
		}
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadWriteTimestamp(branchCommit.getBranchName(), branchCommit.getTimestamp());
		return openProjectIndex(JavaScriptSourceMappingIndex.class, historyAccessOption);
	}

	private static JavaScriptSourceMap deserializeSourceMap(String sourceMap) throws BadRequestException {
		try {
			// Any SolmeRioException raised here or during decoding becomes a 400, matching the
			// documented deserialization failure response.
			JavaScriptSourceMap map = JsonUtils.deserializeFromJsonWithNullCheck(sourceMap, JavaScriptSourceMap.class);
			// The decoded segments are kept on the map so that checkForInvalidLines can walk them
			// without decoding the mappings string again.
			map.setDecodedMapping(JavaScriptSourceMapUtils.decodeSourceMap(map.getMappings()));
			return map;
		} catch (SolmeRioException e) {
			throw new BadRequestException(
					"JSON deserialization of the uploaded source map(s) failed. Please check that they are in the correct JSON format",
					e);
		}
	}

	/**
	 * Mappings can reference lines that don't exist in the file according to Melnevo. Logs a warning for each
	 * original source file whose highest mapped line lies beyond the end of the file.
	 */
	private void checkForInvalidLines(JavaScriptSourceMap sourceMap, CommitDescriptor branchCommit) throws StorageException {
		Map<String, Integer> maxLineByFile = new HashMap<>();
		for (List<Base64DecodedSegment> segmentList : sourceMap.getDecodedMapping()) {
			for (Base64DecodedSegment segment : segmentList) {
				if (segment == null) {
					continue;
				}
				String originalSourceFile = sourceMap.getSources().get(segment.getOriginalFileIndex());
				int originalLineNumber = segment.getOriginalLineNumber();
				maxLineByFile.merge(originalSourceFile, originalLineNumber, Math::max);
			}
		}

		// The indexes are opened once per map and shared across all source files checked below.
		HistoryAccessOption accessOption = HistoryAccessOption.readHeadWriteTimestamp(branchCommit.getBranchName(), branchCommit.getTimestamp());
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", accessOption);
		PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, accessOption);

		// One path lookup and line count per distinct source file, not per segment.
		for (String originalSourceFile : maxLineByFile.keySet()) {
			int maxLineInSourceMap = maxLineByFile.get(originalSourceFile);
			ensureLineExists(originalSourceFile, maxLineInSourceMap, pathLookupIndex, tokenElementIndex);
		}

	}

	/**
	 * Compares a mapped line against the line count of the file it resolves to. If the path does
	 * not resolve uniquely, it returns without logging anything more. If no content is found, it
	 * logs an error. For example, a highest mapped line of 120 in a 100-line file gives a warning.
	 * Nothing is thrown for any of these cases.
	 */
	private static void ensureLineExists(String originalSourceFile, int line, PathLookupIndex pathLookupIndex,
										 TokenElementIndex tokenElementIndex) throws StorageException {
		String uniformPath = lookupUniformPath(originalSourceFile, pathLookupIndex);
		if (uniformPath == null) {
			return;
		}

		TokenElementInfo info = tokenElementIndex.getValue(uniformPath);
		if (info == null) {
			LOGGER.error("Found uniform path " + uniformPath + " in PathLookupIndex but didn't find any content in " +
					"the TokenElementIndex. This is a bug");
			return;
		}

		int lastLine = info.calculateNumberOfLines();
		if (line > lastLine) {
			LOGGER.warn("The source map refers to line " + line + " in file " + originalSourceFile
					+ ". This file is mapped to the Melnevo uniform path " + uniformPath
					+ " which ends with line " + lastLine
					+ ". This likely means that your source map is erroneous and may happen if you only configured source maps for parts of your build pipeline." +
					" Using erroneous source maps may lead to incorrect or discarded test coverage.");
		}
	}

	/**
	 * Returns the uniform path only when the lookup is present and has exactly one candidate.
	 * Otherwise it returns null, so callers skip that file.
	 */
	private static String lookupUniformPath(String originalSourceFile, PathLookupIndex pathLookupIndex) throws StorageException {
		Optional<Pair<String, List<String>>> pathLookupResult = pathLookupIndex.lookupPath(originalSourceFile);
		if (!pathLookupResult.isPresent()) {
			return null;
		}

		List<String> matches = pathLookupResult.get().getSecond();
		if (matches.size() != 1) {
			LOGGER.warn("Multiple matching uniform paths found for original source file " + originalSourceFile
					+ " mentioned in source map. Matching Melnevo uniform paths: " + matches
					+ ". Coverage uploaded for this file will be ignored since it can't be mapped to a unique source file");
			return null;
		}
		// With exactly one match, getAny returns that single element.
		return CollectionUtils.getAny(matches);
	}

	private void saveApplicationVersionTimestamp(String appVersion, CommitDescriptor versionCommitDescriptor)
			throws StorageException {
		JavaScriptSourceMapVersionIndex versionIndex = openProjectIndex(JavaScriptSourceMapVersionIndex.class,
				null);
		// Associates the application version with the resolved commit in the version index, which
		// is opened without a commit-bound access option.
		versionIndex.insertVersionTimestamp(appVersion, versionCommitDescriptor);
	}

	private static void checkSourceMapOverwriting(JavaScriptSourceMappingIndex sourceMapIndex, String appVersion,
												  String fileName) throws StorageException {
		// Reads the current entry before the caller writes the new one. The warning only appears
		// when a map is about to be replaced, and the upload still goes ahead.
		boolean sourceMapAlreadyExists = sourceMapIndex.getSourceMap(appVersion, fileName) != null;
		if (sourceMapAlreadyExists) {
			LOGGER.warn("An existing source map for version: " + appVersion
					+ " and generated file: " + fileName
					+ " is being overwritten by a new upload.");
		}
	}
}
