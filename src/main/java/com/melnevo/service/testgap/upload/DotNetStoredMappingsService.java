/*
 * Serves every stored .NET method mapping as a semicolon-separated CSV download for the commit
 * that a program version resolves to. The version name is resolved to a commit through the
 * project's version index, and the mapping index is opened with an access option built from that
 * commit. Each index entry becomes one CSV row, and the whole CSV is built in memory before the
 * response is created.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import eu.cqse.solmerio.engine.testgap.melnevo.SourceLocation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;
import java.io.StringWriter;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Service that returns all stored .NET method to generic location mappings for a
 * given project and version
 */
@Path("api/projects/{project}/mappings/dot-net-stored-mappings")
public class DotNetStoredMappingsService extends ApiBase {

	/**
	 * @param version the parameter that contains the program version to which the uploaded coverage belongs.
	 */
	@GET
	@Operation(summary = "Get stored mappings", description = "Returns stored dot net method mappings (assembly method id to path and method region) as a CSV file.", tags = {
			"External Analysis",
			"Debugging"}, responses = { @ApiResponse(responseCode = "400", description = "Missing value for parameter version."),
			@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo.")})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces("text/csv")
	public Response getStoredMappings(
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam(value = "version") String version)
			throws StorageException, BadRequestException {
		// The version index is opened with no history access option, because the commit that would
		// pick a point in history is only known after this lookup.
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		// The commit resolved here decides which state of the mapping index is read below, so
		// mappings of other versions do not leak into the result.
		CommitDescriptor commitForVersion = ExternalUploadServiceUtils
				.getCommitDescriptorFromVersionIndex(versionIndex, version);

		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class, ExternalUploadServiceUtils.getAccessOptionForDefaultBranch(commitForVersion));
		// The CSV text is complete before the download response is built, so a failure while
		// writing ends in an error and never in a half-written file.
		return ResponseUtils.getFileDownloadResponse(createCsv(mappingIndex), MoreMediaTypes.TEXT_CSV_TYPE,
				"dotnet-debug-info-mappings.csv");
	}

	private static String createCsv(DotNetMethodMappingIndex mappingIndex) throws StorageException {
		// All entries are loaded at once; the keys hold the assembly and the method token joined
		// by a separator, and the values hold the file path and method region.
		PairList<String, SourceLocation> mappings = mappingIndex.getAllEntries();
		try (StringWriter stringWriter = new StringWriter()) {
			// The north-European Excel preference uses a semicolon as delimiter instead of a
			// comma.
			try (CsvListWriter csvListWriter = new CsvListWriter(stringWriter,
					CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
				csvListWriter.writeHeader("Assembly", "AssemblyMethodId", "MelnevoUniformPath",
						"MethodRegionStartInFile", "MethodRegionEndInFile");
				// Rows follow the order in which the index returns its entries.
				for (Pair<String, SourceLocation> currentMapping : mappings) {
					// A key such as "Core#!#100663297" splits into "Core" and "100663297"; any
					// parts after the second are dropped, and a key without the separator has no
					// second element, so the index access below would throw.
					String[] assemblyAndMethodToken = currentMapping.getFirst().split("#!#");
					SourceLocation methodSourceLocation = currentMapping.getSecond();
					csvListWriter.write(assemblyAndMethodToken[0], assemblyAndMethodToken[1],
							methodSourceLocation.getUniformPath(), methodSourceLocation.getRegion().getStart(),
							methodSourceLocation.getRegion().getEnd());
				}
			}
			// The CSV writer is closed (and flushed) before reading the result
			return stringWriter.toString();
		} catch (IOException e) {
			// A write failure in the in-memory writer becomes an HTTP 500 that keeps the cause.
			throw new InternalServerErrorException("Unable to create CSV", e);
		}
	}

}
