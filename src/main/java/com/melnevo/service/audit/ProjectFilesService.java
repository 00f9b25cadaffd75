/*
 * Exports the files under a project path, either as a ZIP archive of their text content or as a
 * list of their paths with one path per line. process checks administrative access and resolves
 * the history option. It then opens the content index once and passes it to both path resolution
 * and the ZIP builder, so both read with the same history option. Architecture artifact paths are
 * resolved through the architecture mapping index. All other paths become a prefix search over the
 * content index keys.
 */
package com.melnevo.service.audit;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This service returns all Project files.
 */
@ASolmeRioService(id = "all-project-files", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns all project files")
@ASolmeRioServiceParameterDoc(name = "aszip", methods = EHttpMethod.GET, description = "Wether the Project files are returned as ZIP or only the Paths as CSV")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "All Project files", description = "Returns all Project files as ZIP or only the Paths as CSV depending on the parameter")
public class ProjectFilesService extends SolmeRioServiceBase {

	/** Parameter indicating whether to return files as zip or csv */
	public static final String ZIP = "aszip";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Requires access to administrative services, not just read access to the project.
		getPermissions().checkAccessAdministrativeServices();

		HistoryAccessOption historyOption = determineHistoryOption(query);
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyOption);

		List<String> filePaths = determineFilePaths(query, historyOption, contentIndex);

		// When the aszip parameter is absent it defaults to false, so the CSV of paths is
		// returned.
		boolean asZip = query.getBooleanParameter(ZIP, false);
		if (asZip) {
			return createZIP(contentIndex, filePaths);
		}

		return createCSV(filePaths);
	}

	/** Query the {@link TokenElementIndex} with the path given by the query */
	private List<String> determineFilePaths(HttpQuery query, HistoryAccessOption historyOption,
			TokenElementIndex contentIndex) throws StorageException {
		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());

		// A non-empty path gets a trailing slash so that the prefix search stays inside that
		// folder. For example, target 'src' becomes 'src/' and no longer matches 'src2/A.java'. An
		// empty path stays empty, so every key matches.
		if (!uniformPath.isEmpty()) {
			uniformPath = StringUtils.ensureEndsWith(uniformPath, "/");
		}

		// For architecture artifact paths, the file paths are the leaf paths found in the
		// architecture mapping index, sorted. The content index is not used to find paths in this
		// case.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return CollectionUtils.sort(ArchitectureMetricsUtils
					.getLeafPaths(openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyOption),
							uniformPath));
		}

		// Otherwise every content index key that starts with the prefix is returned, in the order
		// the index supplies.
		return contentIndex.getKeysStartingWith(uniformPath);
	}

	/** Collects all Project files into a zip */
	private HttpResult createZIP(TokenElementIndex contentIndex, List<String> filePaths)
			throws StorageException, ServiceException {
		// The whole archive is built in memory, so the byte buffer grows with the total text of
		// all selected files.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(outputStream)) {
			// Zip64 extensions are written for every entry, not only when size limits would
			// require them.
			zipOutputStream.setUseZip64(Zip64Mode.Always);
			for (String filePath : filePaths) {
				// Each entry is named by its uniform path and holds the file's text from the
				// content index, turned into bytes with String.getBytes.
				TokenElementInfo element = contentIndex.getValue(filePath);
				ZipArchiveEntry zipEntry = new ZipArchiveEntry(filePath);
				zipOutputStream.putArchiveEntry(zipEntry);
				zipOutputStream.write(element.getText().getBytes());
				zipOutputStream.closeArchiveEntry();
			}
			// The archive must be finished before toByteArray, because closing writes the ZIP
			// central directory. Reading the buffer earlier would give an incomplete archive.
			zipOutputStream.close();

			// The download file name is the project id followed by _all_files, with the extension
			// zip.
			return new HttpResult(EMimeType.ZIP, true, outputStream.toByteArray(),
					HttpResult.getFileDownloadHeader(getServiceInfo().getProjectId() + "_all_files", "zip"));

		} catch (IOException exception) {
			// An I/O failure while building the archive is reported as an internal service error
			// and keeps the cause.
			throw new InternalServiceException("Could not create zip file for download", exception);
		}
	}

	/** Creates a CSV containing all paths */
	private HttpResult createCSV(List<String> filePaths) throws InternalServiceException {
		// Paths are written one per line, with no header and no quoting, so the CSV has a single
		// column.
		try (StringWriter stringWriter = new StringWriter();
				BufferedWriter bufferedWriter = new BufferedWriter(stringWriter)) {
			for (String filePath : filePaths) {
				bufferedWriter.write(filePath);
				bufferedWriter.newLine();
			}
			// Closing flushes the buffered writer into the StringWriter. Without it, toString
			// could miss text still held in the buffer.
			bufferedWriter.close();

			// The content is sent with the plain text MIME type, while the download name ends in
			// csv.
			return new HttpResult(EMimeType.PLAIN, stringWriter.toString(),
					HttpResult.getFileDownloadHeader(getServiceInfo().getProjectId() + "_all_files", "csv"));
		} catch (IOException exception) {
			throw new InternalServiceException(exception);
		}
	}
}
