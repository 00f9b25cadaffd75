/*
 * Accepts multipart uploads of .NET ephemeral profiler traces and turns each report into a set of
 * executed-method features, leaving out system assemblies. The features are resolved to source
 * locations through the .NET method mapping index, and the import infos are grouped per uniform
 * path. The endpoint passes its parameters and body to processVersionBased from the base class.
 * The overridden hooks supply the upload commit, which comes from a program version stored
 * earlier, plus report parsing and the mapping step. Features with no mapping are dropped and only
 * logged, counted per assembly.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import eu.cqse.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.cqse.solmerio.engine.testgap.scope.traces.dotnet.DotNetTraceUtils;
import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.BodyPartWrapper;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Ephemeral binary method upload for the .NET profiler. Receives trace files in binary format.
 */
@Path("api/projects/{project}/external-analysis/dotnet-ephemeral-trace")
public class DotNetEphemeralTraceUploadService extends
		SourceLocationBasedUploadServiceBase<ProfilerIdFeature, VersionBasedExternalUploadServiceQueryOptions> {

	/**
	 * Read only by shouldAnalyzeAssembly: the first and third constants must match exactly, while
	 * the prefix excludes any name starting with "System.".
	 */
	private static final String SYSTEM_ASSEMBLY_NAME = "System";
	private static final String SYSTEM_ASSEMBLY_PREFIX = "System.";
	private static final String MSCORLIB_ASSEMBLY_NAME = "mscorlib";

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(summary = "Upload .NET ephemeral profiler coverage", description = "Imports coverage information from the .NET ephemeral profiler (profiles only on the method level).", tags = {
			"External Analysis" }, responses = {
			@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo."),
			@ApiResponse(responseCode = "400", description = "No reports provided via the report multi-part form data parameter") })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes("multipart/form-data")
	public void uploadDotNetEphemeralTrace(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version,
			@Parameter(description = "The name of the logical partition to store the results into. All existing data in this partition will be invalidated. A partition typically corresponds to one analysis run, i.e. if there are two independent builds/runs, they must use different partitions.", required = true) @QueryParam("partition") String partition,
			@Parameter(description = "A message that describes the external analysis, similar to a commit message.") @QueryParam("message") @DefaultValue("External analysis data upload") String message,
			@RequestBody(required = true) MultiPart multiPart) throws StorageException {
		// The version packed here is what getUploadCommit later looks up in the version index.
		VersionBasedExternalUploadServiceQueryOptions parameters = createParameters(version, message,
				partition, commit);
		processVersionBased(parameters, multiPart);
	}

	@Override
	protected ExternalAnalysisImportInfos doMappingAndCreateImportInfos(HistoryAccessOption historyAccessOption,
			Set<ProfilerIdFeature> features) throws StorageException {
		// Reads mappings at the same history point the base class passes in, and stamps the import
		// infos with that timestamp.
		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class, historyAccessOption);
		// A list gives the features a fixed index order, which createImportInfos matches position
		// by position against the returned locations.
		return createImportInfos(new ArrayList<>(features), mappingIndex, historyAccessOption.getTimestamp());
	}

	@Override
	protected CommitDescriptor getUploadCommit(VersionBasedExternalUploadServiceQueryOptions parameters)
			throws StorageException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		// The version must already be registered in the version index; the operation documents a
		// 400 response for an unknown program version.
		return ExternalUploadServiceUtils.getCommitDescriptorFromVersionIndex(versionIndex,
				parameters.getVersion());
	}

	/** Create the import infos */
	private static ExternalAnalysisImportInfos createImportInfos(List<ProfilerIdFeature> features,
			DotNetMethodMappingIndex mappingIndex, long timestamp) throws StorageException {

		// Positionally aligned with features: a null entry at index i means feature i has no
		// mapping.
		List<SourceLocation> locations = mappingIndex.getSourceLocations(features);

		// Counts misses per assembly for the warning. For example, two unmapped methods in
		// assembly A and one in B give A=2 and B=1.
		CounterSet<String> unmappedFeatures = new CounterSet<>();
		for (int i = 0; i < features.size(); i++) {
			if (locations.get(i) == null) {
				unmappedFeatures.inc(features.get(i).getAssemblyName());
			}
		}

		// Logs only when at least one feature failed to map, so fully mapped uploads stay quiet.
		if (!unmappedFeatures.getKeys().isEmpty()) {
			StringWriter writer = new StringWriter();
			unmappedFeatures.printValueDistribution(new PrintWriter(writer), false);
			LOGGER.warn("Could not find methods in the following assemblies (ordered by number of misses):\n" + writer
					.toString());
		}

		// Null locations from unmapped features are filtered out before grouping, so three
		// locations in two files produce two groups.
		Map<String, List<SourceLocation>> groupedLocations = locations.stream().filter(Objects::nonNull)
				.collect(Collectors.groupingBy(SourceLocation::getUniformPath));

		// Builds one import info per uniform path, and every one of them carries the same
		// timestamp.
		return new ExternalAnalysisImportInfos(
				CollectionUtils.map(
						groupedLocations.entrySet(),
						entry -> createImportInfo(timestamp, entry.getKey(), entry.getValue())
				)
		);
	}

	/**
	 * Return `true` if the assemblyName is not the one of a known library Note: Only system assemblies from the .NET
	 * Framework are blacklisted but custom assemblies whose name starts with "System." will also be ignored
	 */
	private static boolean shouldAnalyzeAssembly(String assemblyName) {
		// For example, "mscorlib", "System" and "System.Core" are excluded, while "SystemTools"
		// (no dot) and "MyApp.System" are analysed. A custom assembly named "System.Foo" is
		// excluded too.
		return
				!assemblyName.equals(MSCORLIB_ASSEMBLY_NAME) &&
						!assemblyName.equals(SYSTEM_ASSEMBLY_NAME) &&
						!assemblyName.startsWith(SYSTEM_ASSEMBLY_PREFIX);
	}

	/** Reads executed .NET methods from an external analysis report file. */
	@Override
	protected Set<ProfilerIdFeature> parseReport(BodyPartWrapper bodyPartWrapper) {
		// shouldAnalyzeAssembly is handed to readExecutedMethods as the assembly filter.
		return DotNetTraceUtils
				.readExecutedMethods(bodyPartWrapper.getBodyPart(), bodyPartWrapper.getFileName(),
						DotNetEphemeralTraceUploadService::shouldAnalyzeAssembly);
	}

	@Override
	protected IStore openExternalResultRawStore() throws StorageException {
		// Uses the same "dot-net-method-mappings" store name whose index mappingIndex is read
		// from.
		return openStoreInProject("dot-net-method-mappings", DotNetMethodMappingIndex.class);
	}
}
