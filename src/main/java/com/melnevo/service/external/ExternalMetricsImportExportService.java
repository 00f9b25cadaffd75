/*
 * Provides a global web-UI endpoint that exports external metric descriptions as a zip download on
 * GET and imports them from an uploaded zip on POST. process checks the
 * edit-external-metrics-schema permission for both directions before dispatching on the HTTP
 * method. Export serializes every metric in ExternalMetricsDescriptionIndex to JSON, writes it
 * under a fixed entry path together with a version entry, and returns the archive bytes. Import
 * reads that same entry path from the uploaded file, deserializes the array and runs the same two
 * validations as the REST service before storing. Because both sides use the same entry path, an
 * exported file can be imported again.
 */
package com.melnevo.service.external;

import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.tools.CustomExternalMetricsConfiguration;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to export the {@link ExternalMetricsDescriptionIndex} including all schema description of the external
 * metrics into a compressed file. The file can be then imported by uploading the compressed metrics information to the
 * {@link ExternalMetricsImportExportService}.
 */

@ASolmeRioService(id = ExternalMetricsImportExportService.SERVICE_NAME, type = ESolmeRioServiceType.WEB_UI, scopes = {
		ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Service for importing/exporting external metrics.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "External metrics in a zip file",
				description = "Downloads external metrics as a zip file."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST,
				returnValue = "Redirects to the external findings page.",
				description = "Uploads external metrics from zip file into Melnevo")
})
public class ExternalMetricsImportExportService extends SolmeRioServiceBase {

	/** Id of the service */
	public static final String SERVICE_NAME = "custom-metrics-import-export";

	/**
	 * Name of the file input in the HTML form used in
	 * {@link ExternalMetricsImportExportService#importExternalMetrics(HttpQuery)}.
	 */
	public static final String METRICS_FILE_INPUT_PARAMETER = "metrics-descriptions-import-file";

	/**
	 * The filename of the generated metrics data file.
	 */
	private static final String EXPORT_FILE_NAME = "custom-metric-descriptions";

	/** The URL of the external findings page in the web UI. */
	private static final String EXTERNAL_FINDINGS_VIEW_URL = "/project.html#external-metric-descriptions";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// The permission is checked before the method, so a caller without it is refused for every
		// HTTP method.
		getPermissions().checkEditExternalMetricsSchema();
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		// After checkMethod only GET and POST remain, so every non-POST request reaching this
		// branch is a GET export.
		if (query.getMethod() == EHttpMethod.POST) {
			return importExternalMetrics(query);
		} else {
			return exportExternalMetrics();
		}
	}

	/**
	 * Creates a zip file containing the external metrics and the Melnevo version entry as an
	 * {@link HttpResult}
	 */
	private HttpResult exportExternalMetrics() throws ServiceException {
		// The full archive is assembled in this in-memory buffer and copied out as a byte array
		// for the response.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			saveMetricsAndMelnevoVersionToZipStream(outputStream);
			return new HttpResult(EMimeType.ZIP, true, outputStream.toByteArray(),
					HttpResult.getFileDownloadHeader(EXPORT_FILE_NAME, "zip"));
		} catch (SolmeRioException | IOException e) {
			// Failures while building the archive become an internal service error carrying the
			// original message.
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	/** Adds all metrics and the version description to the output stream */
	private void saveMetricsAndMelnevoVersionToZipStream(OutputStream outputStream)
			throws SolmeRioException, IOException {
		// The zip stream wraps the caller's buffer, and closing it at the end writes the archive's
		// closing structures, which is why the buffer's bytes are read only after this method
		// returns.
		ZipArchiveOutputStream findingsZipOutputStream = new ZipArchiveOutputStream(outputStream);

		byte[] metricsAsBytes = StringUtils
				.stringToBytes(JsonUtils.serializeToJSON(
						openGlobalIndex(ExternalMetricsDescriptionIndex.class, null).getAllMetrics()));
		// This entry path must stay identical to the one read in importExternalMetrics, or
		// exported files could no longer be imported.
		BackupWriter.writeByteArrayToZipFile(findingsZipOutputStream, metricsAsBytes,
				"custom-external-metrics/metric-entries.json");
		BackupWriter.writeVersionEntry(findingsZipOutputStream);
		findingsZipOutputStream.close();
	}

	/**
	 * Imports the external metrics file into Melnevo.
	 */
	private HttpResult importExternalMetrics(HttpQuery query) throws ServiceException {

		// Only the first uploaded part for the file input is read below, and any further parts are
		// ignored.
		List<LazyMultiPartContent> findingsMultipartInfos = HttpRequestUtils
				.getMultipartDataForParameterName(METRICS_FILE_INPUT_PARAMETER, query);

		try {
			InputStream inputStream = findingsMultipartInfos.get(0).asStream();
			// Only the metrics JSON entry is extracted, and the version entry written by the
			// export is not consulted during import.
			String metricsJson = ZipFileUtils
					.extractEntryAsString(new ZipArchiveInputStream(inputStream),
							"custom-external-metrics/metric-entries.json");
			// The JSON holds an array, so it is deserialized as MetricSchemaChangeEntry[] and
			// wrapped as a fixed-size list.
			List<MetricSchemaChangeEntry> schemaEntries = Arrays
					.asList(JsonUtils.deserializeFromJson(metricsJson, MetricSchemaChangeEntry[].class));
			List<AnalysisProfile> allProfiles = GlobalMetricSchemaService
					.getAllAnalysisProfiles(openGlobalIndex(AnalysisProfileIndex.class, null));
			// Both validations run before putMetrics, so an invalid file stores nothing, and
			// metrics whose names already exist are overwritten when it passes.
			ExternalMetricsServiceUtils.validateEntries(schemaEntries, allProfiles,
					getServiceInfo().getSpecificationLoader(), getGlobalStorageSystem());
			ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex = openGlobalIndex(
					ExternalMetricsDescriptionIndex.class, null);
			CustomExternalMetricsConfiguration
					.validateCustomExternalMetrics(schemaEntries, externalMetricsDescriptionIndex);
			externalMetricsDescriptionIndex.putMetrics(schemaEntries);

			// redirectIfInteractive uses the query to decide whether to send the browser on to the
			// metric descriptions view.
			return redirectIfInteractive(query, EXTERNAL_FINDINGS_VIEW_URL);

		} catch (SolmeRioException | IOException e) {
			// Checked SolmeRioException and IOException failures from reading, parsing or storing
			// are rethrown as InternalServiceException with the original message.
			throw new InternalServiceException(e.getMessage(), e);

		}
	}
}
