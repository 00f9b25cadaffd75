/*
 * Exports and imports the CUSTOM tool's external findings groups and descriptions as a zip archive
 * over HTTP. process checks edit permission for the external findings schema and opens the global
 * ExternalFindingsGroupDescriptionIndex. It then sends GET to the export path and POST to the
 * import path, and rejects any other method. Export serializes groups and descriptions to JSON
 * entries at the backup paths BackupReader gives for CUSTOM, adds a version entry, and returns the
 * bytes as a file download. Import reads the uploaded archive twice from one marked stream, stores
 * descriptions first and then groups, and redirects to the external findings anchor of the project
 * page.
 */
package com.melnevo.service.project;

import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for importing/exporting external findings groups or descriptions. */
@ASolmeRioService(id = "import-export-external-findings-groups-descriptions", type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Service for importing/exporting external findings groups or descriptions.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The external findings groups and descriptions as a zip archive.", description = "Downloads external findings groups and descriptions as a zip archive"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the external findings page.", description = "Uploads external findings groups and/or descriptions put from a zip archive") })
public class ExternalFindingsImportExportService extends SolmeRioServiceBase {

	// Fragment placed after '#' in the redirect target once an import succeeds, so the browser
	// lands on the descriptions part of project.html.
	private static final String EXTERNAL_FINDINGS_VIEW_ANCHOR = "external-findings-descriptions";
	/** The name of the uploaded findings file. */
	public static final String FINDINGS_ZIP_FILE_NAME = "custom-findings-descriptions";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before the method switch, so export, import and rejected methods all require
		// permission to edit the external findings schema.
		getPermissions().checkEditExternalFindingsSchema();
		ExternalFindingsGroupDescriptionIndex index = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);

		switch (query.getMethod()) {
			case GET:
				return exportExternalFindings(query, index);
			case POST:
				return importExternalFindings(query, index);
			default:
				throw new MethodNotSupportedException(query);
		}
	}

	// Builds the whole archive in memory and returns its bytes with a download header naming the
	// file custom-findings-descriptions.zip; an IOException from zip writing becomes an
	// InternalServiceException, while StorageException and BadRequestException from the group
	// lookup pass through unchanged.
	private static HttpResult exportExternalFindings(HttpQuery query, ExternalFindingsGroupDescriptionIndex index) throws StorageException, ServiceException {
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			// The request target serves as the group name: an empty target exports every custom
			// group and description, otherwise only the named group and its matching descriptions.
			saveFindingsAndMelnevoVersionToZipStream(index, query.getTarget(), outputStream);
			return new HttpResult(EMimeType.ZIP, true , outputStream.toByteArray(),
					HttpResult.getFileDownloadHeader(FINDINGS_ZIP_FILE_NAME, "zip"));
		} catch (IOException e) {
			throw new InternalServiceException("Could not create zip file for download", e);
		}
	}

	// Writes the groups entry, then the descriptions entry, then the version entry; closing the
	// zip stream at the end finishes the archive, so the caller's byte buffer holds a complete zip
	// only after this method returns.
	private static void saveFindingsAndMelnevoVersionToZipStream(ExternalFindingsGroupDescriptionIndex index, String groupName, OutputStream outputStream) throws IOException, StorageException, BadRequestException {
		ZipArchiveOutputStream findingsZipOutputStream = new ZipArchiveOutputStream(outputStream);
		String customGroupsFileName = BackupReader.getExternalFindingGroupsPath(EAnalysisTool.CUSTOM);

		// Throws BadRequestException before any entry is written if a named group does not exist.
		List<ExternalAnalysisGroup> groups = getGroups(groupName, index);
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream, StringUtils.stringToBytes(JsonUtils.serializeToJSON(groups)),
				customGroupsFileName);

		// Keeps every description by default, which is what applies when no group name is given.
		Predicate<ExternalFindingsDescription> filter = x -> true;
		if (!StringUtils.isEmpty(groupName)) {
			// With a group name, getGroups returned a one-element list, so index 0 is that group;
			// its mapping is compiled as a regex and a description is kept only when its whole
			// type id matches, e.g. a mapping ab.* keeps type id abc but not xabc.
			Pattern pattern = Pattern.compile(groups.get(0).getMapping());
			filter = description -> pattern.matcher(description.getTypeId()).matches();

		}
		String customDescriptionsFileName = BackupReader.getExternalFindingDescriptionsPath(EAnalysisTool.CUSTOM);
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream,
				StringUtils.stringToBytes(JsonUtils.serializeToJSON(CollectionUtils.filter(index.getDescriptions(EAnalysisTool.CUSTOM), filter))),
				customDescriptionsFileName);

		BackupWriter.writeVersionEntry(findingsZipOutputStream);
		findingsZipOutputStream.close();
	}

	// Returns all custom groups for an empty name, otherwise a one-element list holding the named
	// custom group; an unknown name raises BadRequestException, so callers passing a name always
	// get exactly one group.
	private static List<ExternalAnalysisGroup> getGroups(String groupName, ExternalFindingsGroupDescriptionIndex index) throws StorageException, BadRequestException {
		if (StringUtils.isEmpty(groupName)) {
			return index.getGroups(EAnalysisTool.CUSTOM);
		}
		ExternalAnalysisGroup group = index.getGroup(groupName, EAnalysisTool.CUSTOM);
		if (group == null) {
			throw new BadRequestException("Group " + groupName + " not found!");
		}
		return Collections.singletonList(group);
	}

	// Takes the first multipart part of the parameter custom-findings-descriptions-file, extracts
	// the descriptions JSON and the groups JSON from it, stores them for CUSTOM in that order,
	// then redirects when the request is interactive.
	private HttpResult importExternalFindings(HttpQuery query, ExternalFindingsGroupDescriptionIndex index) throws InternalServiceException {
		List<LazyMultiPartContent> findingsMultipartInfos = HttpRequestUtils.getMultipartDataForParameterName(
				FINDINGS_ZIP_FILE_NAME + "-file", query);
		try {
			String customDescriptionsFileName = BackupReader.getExternalFindingDescriptionsPath(
					EAnalysisTool.CUSTOM);
			String customGroupsFileName = BackupReader.getExternalFindingGroupsPath(
					EAnalysisTool.CUSTOM);

			InputStream inputStream = findingsMultipartInfos.get(0).asStream();
			// Marks the start with an unlimited read limit so the stream can be rewound after the
			// first ZipArchiveInputStream has read through it.
			inputStream.mark(Integer.MAX_VALUE);
			saveDescriptions(ZipFileUtils.extractEntryAsString(new ZipArchiveInputStream(inputStream),
							customDescriptionsFileName),
					index);
			// Rewinds to the archive start so a fresh ZipArchiveInputStream scans entries from the
			// beginning again, which finds the groups entry wherever it sits relative to the
			// descriptions entry.
			inputStream.reset();
			saveGroups(ZipFileUtils.extractEntryAsString(new ZipArchiveInputStream(inputStream),
					customGroupsFileName), index);
			return redirectIfInteractive(query, "/project.html#" + EXTERNAL_FINDINGS_VIEW_ANCHOR);
		} catch (InternalServiceException | IOException  e) {
			throw new InternalServiceException("Could not import findings", e);
		}
	}

	// Parses the JSON as an array of descriptions and stores them all for CUSTOM; parse or storage
	// errors become InternalServiceException.
	private static void saveDescriptions(String findingsJson, ExternalFindingsGroupDescriptionIndex index) throws InternalServiceException {
			try {
				ExternalFindingsDescription[] descriptions = JsonUtils.deserializeFromJson(findingsJson, ExternalFindingsDescription[].class);
				index.storeDescriptions(Arrays.asList(descriptions), EAnalysisTool.CUSTOM);
			} catch (SolmeRioException | IOException e) {
				throw new InternalServiceException(e);
			}
	}

	// Works like saveDescriptions, but parses and stores an array of groups.
	private static void saveGroups(String findingsJson, ExternalFindingsGroupDescriptionIndex index) throws InternalServiceException {
		try {
			ExternalAnalysisGroup[] groups = JsonUtils.deserializeFromJson(findingsJson, ExternalAnalysisGroup[].class);
			index.storeGroups(Arrays.asList(groups), EAnalysisTool.CUSTOM);
		} catch (SolmeRioException | IOException e) {
			throw new InternalServiceException(e);
		}
	}

}
